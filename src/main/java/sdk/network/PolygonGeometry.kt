/*
 * A Geometry of type "Polygon" that holds nested coordinate lists.
 */
package sdk.network

data class PolygonGeometry(val coordinates: ArrayList<ArrayList<List<Double>>>) : Geometry("Polygon")
