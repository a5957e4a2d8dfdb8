/*
 * Turns a GeoJSON FeatureCollection string into a GeoFeatureCollection of country shapes.
 * parseFeatures walks the features one by one, keeps only the iso_a2_eh property, builds the
 * geometry through parseCoordinates and computes a bounding box from its positions. Every lookup
 * uses a throwing org.json getter, so a missing key, a wrong type or a short position aborts the
 * whole parse with a JSONException.
 */
package sdk.network

import org.json.JSONArray
import org.json.JSONObject

internal object GeoJsonParser {

    fun parseFeatures(jsonString: String): GeoFeatureCollection {
        val jsonObject = JSONObject(jsonString.trim())

        val featuresArray = jsonObject.getJSONArray("features")
        val features = mutableListOf<GeoFeature>()
        for (i in 0 until featuresArray.length()) {
            val featureObj = featuresArray.getJSONObject(i)

            val propertiesObj = featureObj.getJSONObject("properties")
            val countryProps = CountryProperties(
                iso_a2_eh = propertiesObj.getString("iso_a2_eh")
            )

            val geometryObj = featureObj.getJSONObject("geometry")
            val geometryType = geometryObj.getString("type")
            val rawCoords = geometryObj.getJSONArray("coordinates")

            // Any geometry type other than "Polygon" is read with MultiPolygon nesting, as an
            // array of polygons each parsed by parseCoordinates.
            val geometry = if (geometryType == "Polygon") {
                val polygonCoords = parseCoordinates(rawCoords)
                PolygonGeometry(polygonCoords)
            } else {
                // MultiPolygon
                val multiCoords = mutableListOf<ArrayList<ArrayList<List<Double>>>>()
                for (j in 0 until rawCoords.length()) {
                    val singlePolygonJsonArr = rawCoords.getJSONArray(j)
                    multiCoords.add(parseCoordinates(singlePolygonJsonArr))
                }
                MultiPolygonGeometry(multiCoords)
            }

            // Compute bounding box (minLon, minLat, maxLon, maxLat)
            var minLat = Double.MAX_VALUE
            // -Double.MAX_VALUE is the lowest finite double; Double.MIN_VALUE is the smallest
            // positive value and would break the maximum for negative coordinates.
            var maxLat = -Double.MAX_VALUE
            var minLon = Double.MAX_VALUE
            var maxLon = -Double.MAX_VALUE

            // At the call site a single polygon is wrapped in a one-element list, so both geometry
            // kinds share this walk over polygons, rings and positions.
            fun traverseCoords(polygons: List<ArrayList<ArrayList<List<Double>>>>) {
                polygons.forEach { polygon ->
                    polygon.forEach { ring ->
                        ring.forEach { coord ->
                            val lon = coord[0]
                            val lat = coord[1]
                            minLon = minOf(minLon, lon)
                            minLat = minOf(minLat, lat)
                            maxLon = maxOf(maxLon, lon)
                            maxLat = maxOf(maxLat, lat)
                        }
                    }
                }
            }

            when (geometry) {
                is PolygonGeometry -> traverseCoords(listOf(geometry.coordinates))
                is MultiPolygonGeometry -> traverseCoords(geometry.coordinates)
            }

            // All four bounds change together, so testing minLon alone shows whether any position
            // was seen; the ring [[10,50],[12,48]] gives [10.0, 48.0, 12.0, 50.0], and no
            // positions give an empty list.
            val bbox = if (minLon != Double.MAX_VALUE) {
                listOf(minLon, minLat, maxLon, maxLat)
            } else emptyList()

            features.add(
                GeoFeature(
                    properties = countryProps,
                    geometry = geometry,
                    bounds = bbox
                )
            )
        }

        // The top-level type is read after all features are built, so a missing type key throws
        // and discards them.
        return GeoFeatureCollection(
            type = jsonObject.getString("type"),
            features = ArrayList(features)
        )
    }

    /**
     * Takes an array of rings, each an array of positions, and keeps the first two numbers of
     * every position, so any third value such as altitude is dropped.
     */
    fun parseCoordinates(array: JSONArray): ArrayList<ArrayList<List<Double>>> {
        val result = mutableListOf<ArrayList<List<Double>>>()
        for (i in 0 until array.length()) {
            val ringArray = array.getJSONArray(i)
            val ring = mutableListOf<List<Double>>()
            for (j in 0 until ringArray.length()) {
                val coordPart = ringArray.getJSONArray(j)
                val coordList = listOf(
                    coordPart.getDouble(0), // longitude
                    coordPart.getDouble(1)  // latitude
                )
                ring.add(coordList)
            }
            result.add(ArrayList(ring))
        }
        return ArrayList(result)
    }
}
