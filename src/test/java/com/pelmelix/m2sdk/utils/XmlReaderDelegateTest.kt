/*
 * Walks a small UPnP device description through XmlReaderDelegate. It checks that element and
 * attribute local names and prefixes come back lower-cased, while qualified names, namespace URIs,
 * attribute values and text pass through unchanged.
 */
package com.pelmelix.m2sdk.utils

import nl.adaptivity.xmlutil.EventType
import nl.adaptivity.xmlutil.XmlStreaming
import org.junit.Assert.assertEquals
import org.junit.Test

class XmlReaderDelegateTest {
    /**
     * Mixed-case element and attribute names, a prefixed second namespace and whitespace between
     * elements give each case the delegate must handle.
     */
    private val description = """<?xml version="1.0"?>
        <Root xmlns="urn:schemas-upnp-org:device-1-0" xmlns:DLNA="urn:schemas-dlna-org:device-1-0">
          <Device><DeviceType Kind="Gateway">urn:schemas-upnp-org:device:InternetGatewayDevice:1</DeviceType>
            <DLNA:X_DLNADOC>DMS-1.50</DLNA:X_DLNADOC></Device>
        </Root>"""

    @Test
    fun lowerCasesNamesAndPassesTheRestThrough() {
        val reader = XmlReaderDelegate(XmlStreaming.newReader(description))
        val names = mutableListOf<String>()
        val qnames = mutableListOf<String>()
        val texts = mutableListOf<String>()
        while (reader.hasNext()) {
            when (reader.next()) {
                EventType.START_ELEMENT -> {
                    // Builds prefix:localName from the delegate's parts; the prefix is empty in
                    // the default namespace and lower-cased otherwise, as dlna:x_dlnadoc shows.
                    names += (if (reader.prefix.isEmpty()) "" else reader.prefix + ":") + reader.localName
                    // name.localPart keeps the original case, which is what the second list
                    // checks.
                    qnames += reader.name.localPart
                    if (reader.localName == "devicetype") {
                        assertEquals(1, reader.attributeCount)
                        assertEquals("kind", reader.getAttributeLocalName(0))
                        assertEquals("Kind", reader.getAttributeName(0).localPart)
                        assertEquals("Gateway", reader.getAttributeValue(0))
                        // Lookups by name run on the wrapped reader, in the original case.
                        assertEquals("Gateway", reader.getAttributeValue(null, "Kind"))
                    }
                    if (reader.localName == "x_dlnadoc") {
                        // Lower-casing the prefix does not change the namespace the element
                        // resolves to.
                        assertEquals("urn:schemas-dlna-org:device-1-0", reader.namespaceURI)
                    }
                }
                // Whitespace-only text between elements is skipped, leaving just the two values.
                EventType.TEXT -> if (!reader.isWhitespace()) texts += reader.text
                else -> {}
            }
        }
        assertEquals(listOf("root", "device", "devicetype", "dlna:x_dlnadoc"), names)
        assertEquals(listOf("Root", "Device", "DeviceType", "X_DLNADOC"), qnames)
        assertEquals(listOf("urn:schemas-upnp-org:device:InternetGatewayDevice:1", "DMS-1.50"), texts)
    }
}
