/*
 * Adopts a commanded remainder only while counting and only within tolerance.
 */
package evvirel.archerytimer.domain.sync

import kotlin.math.abs

object SharedRemainder {
    const val tolerance: Double = 2.0

    /** The commanded remainder to adopt, iff admissible. */
    fun adopt(commanded: Double?, own: Double, isCounting: Boolean): Double? {
        if (!isCounting || commanded == null || commanded < 0) return null
        // For example, with own at 10, a commanded 12 is adopted, while a commanded 12.5 gives
        // null.
        return if (abs(own - commanded) <= tolerance) commanded else null
    }
}
