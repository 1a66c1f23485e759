package evvirel.archerytimer.domain.session

/**
 * Geometry for the running countdown display.
 */
object CountdownLayout {

    /** Digit cell height as a fraction of the available height. */
    const val heightRatio = 0.82

    /** Digit cell width as a fraction of the cell height. */
    const val digitAspect = 0.66

    /** Smallest countdown digit size. */
    const val minimumSize = 17.0

    /**
     * Font size for a countdown of [digits] digits in the given space.
     *
     * An unmeasured size (layout not positioned yet) yields [minimumSize].
     */
    fun fontSize(digits: Int, availableWidth: Double, availableHeight: Double): Double {
        // The negated test also sends NaN to the minimum, not just zero or negative sizes, since
        // every comparison with NaN is false.
        if (!(availableWidth > 0.0 && availableHeight > 0.0)) return minimumSize
        // A digit count of zero or below sizes as one digit, so the division never uses a zero.
        val count = maxOf(1, digits).toDouble()
        // For 3 digits in 300 by 200, width allows 300 / (3 × 0.66) ≈ 151.5 and height allows 200
        // × 0.82 = 164, so 151.5 wins.
        return minOf(availableWidth / (count * digitAspect), availableHeight * heightRatio)
            .coerceAtLeast(minimumSize)
    }

    /**
     * A negative value counts its minus sign as a digit: -5 sizes as two.
     */
    fun fontSizeFor(seconds: Int, availableWidth: Double, availableHeight: Double): Double =
        fontSize(seconds.toString().length, availableWidth, availableHeight)

    /**
     * Fraction of the height the digit font sizes against: nearly all of it when the
     * height is compact, roughly half otherwise.
     */
    fun heightShare(compactHeight: Boolean): Double = if (compactHeight) 0.98 else 0.52

    /** Upper bound on the message text size. */
    const val maximumMessageSize = 220.0

    fun messageSize(
        availableWidth: Double,
        availableHeight: Double,
        charactersAcross: Double = 6.5,
    ): Double {
        // NaN and non-positive sizes fall back to the minimum, as in fontSize.
        if (!(availableWidth > 0.0 && availableHeight > 0.0)) return minimumSize
        // Fewer than one character across is treated as one.
        val byWidth = availableWidth / maxOf(1.0, charactersAcross)
        val byHeight = availableHeight * heightRatio
        // The floor is applied after the cap, so the result is never below minimumSize.
        return minOf(byWidth, byHeight, maximumMessageSize).coerceAtLeast(minimumSize)
    }

    const val competitionInsetShare = 0.05
    const val competitionMinimumInset = 8.0
    const val competitionMaximumInset = 64.0

    /** A width and height pair. */
    data class Size(val width: Double, val height: Double)

    fun competitionInset(screen: Size): Double {
        val smallerSide = minOf(screen.width, screen.height)
        /**
         * A zero, negative or NaN side gets the minimum inset.
         */
        if (!(smallerSide > 0.0)) return competitionMinimumInset
        /**
         * 5% of the smaller side, clamped: 1000 gives 50, 100 gives 8, 2000 gives 64.
         */
        return (smallerSide * competitionInsetShare).coerceIn(
            competitionMinimumInset,
            competitionMaximumInset,
        )
    }

    fun competitionBox(
        screen: Size,
        hasLine: Boolean = false,
        compactHeight: Boolean = false,
    ): Size {
        val inset = competitionInset(screen)
        var width = maxOf(0.0, screen.width - inset * 2.0)
        var height = maxOf(0.0, screen.height - inset * 2.0)
        if (!hasLine) return Size(width, height)
        // The line takes its strip from the width when the height is compact, otherwise from the height.
        val strip = competitionLineStrip(screen, compactHeight)
        // Clamped at zero so a strip wider than the box never leaves a negative size.
        if (compactHeight) width = maxOf(0.0, width - strip) else height = maxOf(0.0, height - strip)
        return Size(width, height)
    }

    const val competitionLineMinimum = 40.0
    const val competitionLineMaximum = 180.0
    const val competitionLineShare = 0.16

    /**
     * Text size for the competition line, a share of the smaller screen side
     * bounded below and above.
     */
    fun competitionLineSize(screen: Size): Double {
        val smallerSide = minOf(screen.width, screen.height)
        if (!(smallerSide > 0.0)) return competitionLineMinimum
        // 16% of the smaller side, clamped: 400 gives 64, 200 gives 40.
        return (smallerSide * competitionLineShare).coerceIn(
            competitionLineMinimum,
            competitionLineMaximum,
        )
    }

    /** How much room the competition line claims: its size plus some slack. */
    fun competitionLineStrip(screen: Size, compactHeight: Boolean): Double {
        val glyph = competitionLineSize(screen)
        val slack = if (compactHeight) 1.15 else 1.2
        return glyph * slack
    }

    fun digitsBox(
        screen: Size,
        compactHeight: Boolean,
        horizontalInset: Double,
    ): Size {
        val width = maxOf(0.0, screen.width - horizontalInset * 2.0)
        val height = maxOf(0.0, screen.height * heightShare(compactHeight))
        return Size(width, height)
    }

    /** Width reserved for the control column. */
    const val controlColumnWidth = 168.0

    /** A digit's left and right side bearing, as shares of the font size. */
    data class Bearing(val left: Double, val right: Double)

    /** Bearings for the digits 0 to 9, indexed by digit. */
    val digitBearings: List<Bearing> =
        listOf(
            // 0
            Bearing(0.0342, 0.0337),
            // 1
            Bearing(0.1108, 0.1845),
            // 2
            Bearing(0.0698, 0.0532),
            // 3
            Bearing(0.0552, 0.0507),
            // 4
            Bearing(0.0312, 0.0215),
            // 5
            Bearing(0.0674, 0.0498),
            // 6
            Bearing(0.0391, 0.0385),
            // 7
            Bearing(0.0674, 0.0688),
            // 8
            Bearing(0.0332, 0.0332),
            // 9
            Bearing(0.0381, 0.0400),
        )
}
