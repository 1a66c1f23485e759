package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.session.HapticKind

/**
 * Haptic pulses fired for session events.
 */
interface HapticPort {
    /**
     * Called per session event; kind selects which pulse fires.
     */
    fun fire(kind: HapticKind)
}
