package evvirel.archerytimer.domain.localization

import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.sync.Repetition

/**
 * Localized "current phase" line. Hold drills read "rest" / "hold time" instead of
 * "prep" / "shoot"; shooting phases append "N / M" when a [Repetition] is given. Returns "" for
 * [TimerPhase.waiting]/[TimerPhase.end]. Localized via [localize].
 */
object PhaseNaming {
    /**
     * With the default identity localize, the raw catalog key comes back instead of text.
     */
    fun label(
        phase: TimerPhase,
        repetition: Repetition?,
        isHoldDrill: Boolean,
        localize: (String) -> String = { it },
    ): String = when (phase) {
        TimerPhase.prep, TimerPhase.rest ->
            localize(if (isHoldDrill) L.app.rest else L.phase.prep)

        // A paused session keeps the shoot or hold label and its counter.
        TimerPhase.shoot, TimerPhase.limit, TimerPhase.paused -> {
            val head = localize(if (isHoldDrill) L.general.holdTime else L.phase.shoot)
            // For example, current 2 and total 6 gives "<shoot> 2 / 6".
            if (repetition == null) head else "$head ${repetition.current} / ${repetition.total}"
        }

        // These phases show no label.
        TimerPhase.waiting, TimerPhase.end -> ""
    }
}
