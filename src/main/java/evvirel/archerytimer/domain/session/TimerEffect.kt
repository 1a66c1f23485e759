package evvirel.archerytimer.domain.session

import kotlin.time.Duration

/** Side effects the session layer must carry out. */
sealed interface TimerEffect {
    /** Arm the deadline to fire after [after]. */
    data class armDeadline(val after: Duration) : TimerEffect
    /** Schedule every cue for the current countdown. */
    data class scheduleCues(val cues: List<ScheduledCue>) : TimerEffect
    /**
     * One sound as its own effect, apart from the cue list that scheduleCues carries.
     */
    data class play(val sound: Sound) : TimerEffect
    /**
     * Haptic feedback is a separate effect from play, so either can be issued without the other.
     */
    data class haptic(val kind: HapticKind) : TimerEffect
    /** Hold the zero state for [duration]. */
    data class holdZero(val duration: Duration) : TimerEffect
    /** Cancel any pending deadline, zero-hold and cues. */
    data object cancelTimers : TimerEffect
    /** Publish the current snapshot. */
    data object publishSnapshot : TimerEffect
}
