package evvirel.archerytimer.domain.session

import kotlin.time.Duration

/**
 * Inputs to the timer engine.
 */
sealed interface TimerEvent {
    /**
     * User actions. All carry no data except pausePressed.
     */
    data object startPressed : TimerEvent
    /**
     * The sender supplies the time left on the countdown at the moment pause is pressed.
     */
    data class pausePressed(val remaining: Duration) : TimerEvent
    data object resumePressed : TimerEvent
    data object resetPressed : TimerEvent
    data object skipPressed : TimerEvent
    data object nextAlternatePressed : TimerEvent
    data object restartPressed : TimerEvent

    /** The scheduled deadline for the running countdown was reached. */
    data object deadlineReached : TimerEvent

    /** The zero state has finished holding. */
    data object zeroHoldElapsed : TimerEvent

    /** The app came back from the background, [overshoot] past the deadline. */
    data class resumedFromBackground(val overshoot: Duration) : TimerEvent

    /** A limit was reached. */
    data object limitReached : TimerEvent
}
