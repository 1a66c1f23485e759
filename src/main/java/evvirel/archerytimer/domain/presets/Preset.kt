package evvirel.archerytimer.domain.presets

import evvirel.archerytimer.domain.session.SessionConfig
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A timer preset.
 */
data class Preset(
    val id: String,
    /** Display title key. */
    val titleKey: String,
    val subtitleKey: String,
    val prepTime: Int, // seconds
    val shootTime: Int, // seconds
    val limitTime: Int, // seconds
    val breakTime: Int = 0, // seconds
    val repetitions: Int = 1,
    /** Which of the Edit dialog's sections this preset shows (raw — see [PresetEditor]). */
    val editor: PresetEditor = PresetEditor.none,
    /** Pyramid parameters; null = a flat series of [repetitions] equal turns. */
    val pyramid: PyramidSpec? = null,
    /** Carried along with the preset but not used when building a session. */
    val unusedSecondLimit: Int? = null,
) {
    /**
     * Same id test that makes Clamp pin the alternate drill's timings.
     */
    val isAlternate: Boolean get() = id == PresetCatalog.alternateID
    val isHoldDrill: Boolean get() = PresetCatalog.isHoldDrill(id)

    /** Arrow count implied by the turn count (two turns per arrow), at least 1. */
    val arrows: Int get() = max(1, repetitions / 2)

    /** This preset set to [arrows] arrows, clamped to the legal range. */
    fun settingArrows(arrows: Int): Preset =
        copy(repetitions = Clamp.apply(arrows, Clamp.arrows) * 2)

    /**
     * The runtime configuration a session is built from.
     *
     * @param autoRestart free-mode flag.
     * @param zeroHold the 0-sequence hold.
     * @param restartDelay restart delay in seconds, clamped to [Clamp.restartDelay].
     */
    fun sessionConfig(autoRestart: Boolean, zeroHold: Duration, restartDelay: Int = 0): SessionConfig {
        // With a pyramid, the turn count passed on is the size of its times list, and repetitions
        // is ignored.
        val ladder = pyramid?.times
        // The limit is capped at the shoot time here too, so an unclamped preset still never
        // passes a limit above its shoot time.
        return SessionConfig(
            prepTime,
            shootTime,
            min(limitTime, shootTime),
            breakTime,
            ladder?.size ?: repetitions,
            autoRestart,
            zeroHold,
            ladder,
            isAlternate,
            isHoldDrill,
            Clamp.apply(restartDelay, Clamp.restartDelay).toDuration(DurationUnit.SECONDS),
        )
    }
}
