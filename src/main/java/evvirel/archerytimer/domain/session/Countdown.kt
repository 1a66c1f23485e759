package evvirel.archerytimer.domain.session

import evvirel.archerytimer.domain.sync.WallTime
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration

/**
 * Pure time arithmetic for the running segment.
 */
object Countdown {

    /** Whole milliseconds of a [Duration]. */
    fun milliseconds(duration: Duration): Long = duration.inWholeMilliseconds

    /** The duration in seconds as a floating-point value. */
    fun seconds(duration: Duration): Double = milliseconds(duration).toDouble() / 1_000.0

    /**
     * The **displayed second**: rounds up so the countdown reads "5, 4, 3 …"
     * instead of reaching 0 early. 0 once nothing remains.
     */
    fun displayedSeconds(remaining: Duration): Int {
        val milliseconds = milliseconds(remaining)
        // Zero or negative remaining time always shows 0.
        if (milliseconds <= 0) return 0
        // Integer ceiling: 4001 ms shows 5, 4000 ms shows 4, 1 ms shows 1.
        return ((milliseconds + 999) / 1_000).toInt()
    }

    /** Elapsed fraction 0…1 of [of]; 1.0 when [of] is not positive. */
    fun progress(remaining: Duration, of: Duration): Double {
        val total = milliseconds(of)
        if (total <= 0) return 1.0
        // Clamping keeps the result within 0…1; remaining above the total gives 0.0.
        val rest = max(0L, min(milliseconds(remaining), total))
        return 1.0 - rest.toDouble() / total
    }

    /**
     * Wall-clock anchor aligned to the whole-second boundaries of [remaining]:
     * [now] shifted by the fractional part of the remaining seconds minus one.
     */
    fun tickAnchor(remaining: Duration, now: WallTime): WallTime {
        val seconds = seconds(remaining)
        val fraction = seconds - floor(seconds)
        // This lies in [-1, 0): 4.3 s remaining shifts by -0.7 s, and a whole 4.0 s shifts by -1.
        val toNextBoundary = fraction - 1
        return now.addingTimeInterval(toNextBoundary)
    }
}
