/*
 * Maps each timer phase to a fixed color and turns that color into a three-stop gradient, with
 * meshStops reusing color so both follow the same mapping.
 */
package evvirel.archerytimer.domain.theme

import evvirel.archerytimer.domain.presets.TimerPhase

object PhasePalette {
    val red = PhaseColor(0xE12B2B)
    val green = PhaseColor(0x32BE59)
    val orange = PhaseColor(0xF09610)
    val orangeHighContrast = PhaseColor(0xC4700A)
    val standby = PhaseColor(0x1D4ED8)

    fun color(
        phase: TimerPhase,
        increasedContrast: Boolean = false,
    ): PhaseColor =
        when (phase) {
            TimerPhase.waiting,
            TimerPhase.prep,
            TimerPhase.end,
            TimerPhase.paused,
            TimerPhase.rest,
            -> red
            TimerPhase.shoot -> green
            // Only limit reacts to increasedContrast.
            TimerPhase.limit -> if (increasedContrast) orangeHighContrast else orange
        }

    fun meshStops(
        phase: TimerPhase,
        increasedContrast: Boolean = false,
    ): List<PhaseColor> {
        val base = color(phase, increasedContrast)
        // Stops run from base darkened 12% toward black, to base, to base lightened 10% toward
        // white.
        return listOf(
            base.mixed(PhaseColor.black, 0.12),
            base,
            base.mixed(PhaseColor.white, 0.10),
        )
    }
}
