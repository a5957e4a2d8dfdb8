/*
 * Holds a type string and the mutable list of parsed country features.
 */
package sdk.network

import java.util.ArrayList

data class GeoFeatureCollection(
    val type: String,
    val features: ArrayList<GeoFeature>
) {
    override fun toString(): String = "FeatureCollection(type=$type, features=$features)"
}
