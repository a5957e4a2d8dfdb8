/*
 * Reads router identity from a UPnP gateway. Discovery and the description download run on the IO
 * dispatcher, and a null from either stops early. The returned XML is then scanned for four device
 * fields that fill a RouterInfo.
 */
package sdk.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import sdk.data.model.wifi.RouterInfo
import java.io.StringReader

class RouterInfoFetcher(val appContext: Context) {

    /**
     * Returns null if no gateway description URL is found, the description can't be fetched, or
     * none of the four fields are parsed. Fields absent from the XML stay null.
     */
    suspend fun fetchRouterInfo(): RouterInfo? {
        val descriptionUrl = withContext(Dispatchers.IO) {
            discoverUpnpGateway(appContext)
        }
        if (descriptionUrl == null) {
            return null
        }

        val xml = withContext(Dispatchers.IO) {
            fetchDeviceDescription(descriptionUrl, appContext)
        }
        if (xml == null) {
            return null
        }

        val data = parseRouterXml(xml)
        if (data.isEmpty()) {
            return null
        }

        return RouterInfo().apply {
            modelName = data["modelName"]
            modelNumber = data["modelNumber"]
            manufacturer = data["manufacturer"]
            friendlyName = data["friendlyName"]
        }
    }

    /**
     * Pull-parses the XML and stores the text of the first modelName, modelNumber, manufacturer
     * and friendlyName elements; later elements with the same name are ignored.
     */
    private fun parseRouterXml(xml: String): MutableMap<String, String> {
        val data = mutableMapOf<String, String>()
        try {
            val factory = XmlPullParserFactory.newInstance()
            // With namespaces on, parser.name is the local name, so tags in a namespace or with a
            // prefix still match.
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xml))

            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "modelName", "modelNumber", "manufacturer", "friendlyName" -> {
                            if (!data.containsKey(parser.name)) {
                                // nextText moves the parser to the element's end tag, so the
                                // following next() resumes after it; it throws if the element
                                // holds child tags.
                                data[parser.name] = parser.nextText()
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            // Keep whatever was parsed before the failure
        }
        // A parse error ends the scan but keeps the fields read so far, so malformed XML can still
        // yield a partial result.
        return data
    }
}
