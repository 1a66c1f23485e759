/*
 * A remembered pairing code ages out strictly: at exactly 2,592,000 seconds after savedAt it is no
 * longer fresh, and a savedAt in the future always counts as fresh.
 */
package evvirel.archerytimer.domain.sync

/** A pairing code remembered for a peer, stamped with when it was saved. */
data class KnownCode(val code: String, val savedAt: WallTime) {
    /** True while fewer than [freshFor] seconds have passed since [savedAt]. */
    fun isFresh(now: WallTime): Boolean = now.timeIntervalSince(savedAt) < freshFor

    companion object {
        /** How long a remembered code is offered again: 30 days, in seconds. */
        const val freshFor: Double = 30 * 86_400.0
    }
}
