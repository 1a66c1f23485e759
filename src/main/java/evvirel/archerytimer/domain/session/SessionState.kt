package evvirel.archerytimer.domain.session

import evvirel.archerytimer.domain.presets.SegmentKind
import evvirel.archerytimer.domain.presets.TimerPhase

/** Data describing the session. */
data class SessionState(
    val activity: Activity = Activity.idle,
    /** Zero-based iteration counter. */
    val iteration: Int = 0,
    /** Generation counter of the session state. */
    val generation: ULong = 0u,
) {
    /** The phase that drives the main timer display. */
    val phase: TimerPhase
        get() = when (val a = activity) {
            Activity.idle -> TimerPhase.waiting
            // A pending auto-restart shows the end phase as well.
            Activity.finished -> TimerPhase.end
            is Activity.restartPending -> TimerPhase.end
            is Activity.paused -> TimerPhase.paused
            is Activity.counting -> phaseOf(a.segment)
            is Activity.holdingZero -> phaseOf(a.finished)
        }

    /**
     * True when the state has a running deadline
     * ([Activity.counting] and [Activity.restartPending]).
     */
    val isWaitingOnDeadline: Boolean
        get() = when (activity) {
            // Holding zero and paused still keep a segment but have no running deadline.
            Activity.idle,
            is Activity.holdingZero,
            is Activity.paused,
            Activity.finished,
            -> false
            is Activity.counting,
            is Activity.restartPending,
            -> true
        }

    /**
     * The segment in play. While holding zero it is the segment that just finished. Idle, finished
     * and restart-pending states carry none, so callers must handle null.
     */
    val segment: Segment?
        get() = when (val a = activity) {
            is Activity.counting -> a.segment
            is Activity.holdingZero -> a.finished
            is Activity.paused -> a.segment
            Activity.idle, Activity.finished, is Activity.restartPending -> null
        }

    /**
     * The phase for a live segment: a limit‑entered shoot segment shows its own limit phase.
     */
    private fun phaseOf(s: Segment): TimerPhase =
        when (s.kind) {
            SegmentKind.prep -> TimerPhase.prep
            SegmentKind.rest -> TimerPhase.rest
            // Only shoot segments switch to the limit phase. enteredLimit is ignored for prep and
            // rest.
            SegmentKind.shoot -> if (s.enteredLimit) TimerPhase.limit else TimerPhase.shoot
        }
}
