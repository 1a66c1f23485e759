package evvirel.archerytimer.domain.session

import kotlin.time.Duration

/**
 * The current activity within a session. Each state carries only the data
 * that belongs to it.
 */
sealed interface Activity {
    /** A segment is counting down. */
    data class counting(val segment: Segment) : Activity

    /** The segment hit zero; no actions are offered while in this state. */
    data class holdingZero(val finished: Segment) : Activity

    /** A segment paused; `remaining` is the time as of the pause. */
    data class paused(val segment: Segment, val remaining: Duration) : Activity

    /** Waiting [delay] before a restart. */
    data class restartPending(val delay: Duration) : Activity

    /** The timer has not been started yet. */
    data object idle : Activity

    /** All segments done — only Restart/Close remain. */
    data object finished : Activity
}
