/*
 * Holds country border features, read once per instance from a gzipped raw resource and parsed
 * into a GeoFeatureCollection, and offers a ray-casting point-in-polygon test.
 */
package sdk.network

import android.content.Context

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream

/**
 * Loads country_borders from res/raw, decompresses and parses it.
 * Provides containsPoint for point-in-polygon checks.
 */
class CountryBorders(private val context: Context) {
    internal var borders: GeoFeatureCollection? = null
    internal val loaded = AtomicBoolean(false)

    init {
        loadBorders()
    }

    /**
     * A failed read or parse leaves borders null and loaded false, and nothing here tries again
     * after init.
     */
    private fun loadBorders() {
        if (loaded.get()) return
        try {
            val inputStream = context.resources.openRawResource(R.raw.country_borders)
            BufferedReader(InputStreamReader(GZIPInputStream(inputStream))).use { reader ->
                borders = GeoJsonParser.parseFeatures(reader.readText())
            }
            loaded.set(true)
        } catch (e: Exception) {
            borders = null
        }
    }

    companion object {
        /**
         * Point-in-polygon test (ray casting).
         */
        fun containsPoint(py: Double, px: Double, polygon: List<List<Number>>): Boolean {
            var inside = false
            val n = polygon.size
            var j = n - 1
            for (i in 0 until n) {
                val xi = polygon[i][0].toDouble(); val yi = polygon[i][1].toDouble()
                val xj = polygon[j][0].toDouble(); val yj = polygon[j][1].toDouble()
                // The division runs only when exactly one end is above py, so yi differs from yj
                // and the divisor is never zero.
                val intersect = ((yi > py) != (yj > py)) &&
                        (px < (xj - xi) * (py - yi) / (yj - yi) + xi)
                if (intersect) inside = !inside
                j = i
            }
            return inside
        }
    }
}
