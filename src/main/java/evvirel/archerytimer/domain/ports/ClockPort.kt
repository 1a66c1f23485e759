package evvirel.archerytimer.domain.ports

import kotlin.time.ComparableTimeMark

/**
 * The engine's clock: a time mark for [now] and a suspending [sleep], so tests can substitute a
 * deterministic clock.
 */
interface ClockPort : WallClock {
    /**
     * Comparable marks let callers order deadlines. sleep takes an absolute mark, not a duration.
     */
    val now: ComparableTimeMark

    /** Suspend until [until]. */
    suspend fun sleep(until: ComparableTimeMark)
}
