/*
 * One country feature with properties, geometry and bounds; toString prints a fixed type.
 */
package sdk.network

data class GeoFeature(
    val properties: CountryProperties,
    val geometry: Geometry,
    val bounds: List<Double>
) {
    override fun toString(): String =
        "Feature(type=Feature, properties=$properties, geometry=$geometry, bounds=$bounds)"
}
