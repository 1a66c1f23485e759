package evvirel.archerytimer.domain.session

import evvirel.archerytimer.domain.presets.Pyramid
import kotlin.time.Duration

/** Parameters that drive one session run. */
data class SessionConfig(
    val prepTime: Int,
    val shootTime: Int,
    val limitTime: Int,
    val breakTime: Int,
    val repetitions: Int,
    val autoRestart: Boolean,
    val zeroHold: Duration,
    // Pyramid / alternate times. `null` means this is a regular session.
    val pyramidTimes: List<Int>? = null,
    val isAlternate: Boolean = false,
    // Special modes:
    //  - holdDrill: the session runs as a hold drill.
    //  - restartDelay: delay applied before an auto-restart.
    val isHoldDrill: Boolean = false,
    val restartDelay: Duration = Duration.ZERO,
) {
    // The duration (seconds) of an iteration's shoot phase, with shootTime as the base value.
    fun shootSeconds(iteration: Int): Int =
        Pyramid.shootSeconds(iteration, pyramidTimes.orEmpty(), shootTime)

    // The duration (seconds) of an iteration's rest (break) phase, with breakTime as the base value.
    fun restSeconds(iteration: Int): Int =
        Pyramid.restSeconds(iteration, pyramidTimes.orEmpty(), breakTime)

}
