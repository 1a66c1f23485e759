package evvirel.archerytimer.domain.sync

/**
 * A wall-clock timestamp in SECONDS since the Unix epoch (1970-01-01), boxed as a double.
 */
@JvmInline
value class WallTime(val secondsSince1970: Double) : Comparable<WallTime> {
    /** The same instant expressed as seconds since the reference date (2001-01-01T00:00:00Z). */
    val secondsSinceReferenceDate: Double get() = secondsSince1970 - referenceDateOffset

    /** Seconds from [other] to this instant (positive if this is later). */
    fun timeIntervalSince(other: WallTime): Double = secondsSince1970 - other.secondsSince1970

    /** Returns a new [WallTime] advanced by [seconds]. */
    fun addingTimeInterval(seconds: Double): WallTime = WallTime(secondsSince1970 + seconds)

    operator fun plus(seconds: Double): WallTime = addingTimeInterval(seconds)
    /**
     * Subtracts an interval of seconds, not another instant; for example WallTime(100.0) - 30.0
     * gives WallTime(70.0).
     */
    operator fun minus(seconds: Double): WallTime = addingTimeInterval(-seconds)

    /**
     * Uses Double's total ordering rather than the comparison operators, so NaN sorts above every
     * instant and -0.0 sorts below 0.0.
     */
    override fun compareTo(other: WallTime): Int = secondsSince1970.compareTo(other.secondsSince1970)

    /**
     * sinceReferenceDate(0.0) equals WallTime(978_307_200.0).
     */
    companion object {
        /** Offset of the reference date (2001-01-01T00:00:00Z) from the Unix epoch, in seconds. */
        const val referenceDateOffset = 978_307_200.0

        /** Build from seconds since the reference date (2001-01-01). */
        fun sinceReferenceDate(seconds: Double): WallTime = WallTime(seconds + referenceDateOffset)
    }
}
