package evvirel.archerytimer.domain.ports

/**
 * Source of the current wall-clock time.
 */
interface WallClock {
    /**
     * A Double, so fractional values are possible; units come from the implementation.
     */
    fun wallNow(): Double
}
