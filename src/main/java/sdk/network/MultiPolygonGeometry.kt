/*
 * Holds a GeoJSON MultiPolygon as nested polygons, rings and coordinate positions.
 */
package sdk.network

data class MultiPolygonGeometry(
    val coordinates: List<ArrayList<ArrayList<List<Double>>>>
) : Geometry("MultiPolygon")
