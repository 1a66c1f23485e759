/*
 * Holds an RGB color as three channel doubles, built directly or from a packed hex value, and
 * blends two colors linearly.
 */
package evvirel.archerytimer.domain.theme

data class PhaseColor(
    val red: Double,
    val green: Double,
    val blue: Double,
) {
    fun mixed(
        other: PhaseColor,
        by: Double,
    ): PhaseColor {
        // Clamped, so by=1.5 returns other's channels; by=0.5 from black to white gives 0.5 each.
        val t = by.coerceIn(0.0, 1.0)
        return PhaseColor(
            red = red + (other.red - red) * t,
            green = green + (other.green - green) * t,
            blue = blue + (other.blue - blue) * t,
        )
    }

    // Builds a color from a 0xRRGGBB value.
    internal constructor(hex: Int) : this(
        red = ((hex ushr 16) and 0xFF) / 255.0,
        green = ((hex ushr 8) and 0xFF) / 255.0,
        blue = (hex and 0xFF) / 255.0,
    )

    companion object {
        val black = PhaseColor(0x000000)
        val white = PhaseColor(0xFFFFFF)
    }
}
