/*
 * Holds the screen size in pixels and its density values; it has no behaviour of its own.
 */
package sdk.data.model.systemInfo

data class ScreenInfo(
    val widthPx: Int,
    val heightPx: Int,
    val densityDpi: Int,
    val scaledDensity: Float
)
