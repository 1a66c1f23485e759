package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.sync.WallTime

/**
 * Source of the current wall-clock time.
 */
interface WallClock {
    /**
     * The current wall-clock instant; implementations supply the time source.
     */
    fun wallNow(): WallTime

    /** The same instant read as a property. */
    val wallNow: WallTime get() = wallNow()
}
