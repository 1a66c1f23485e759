/*
 * Turns each session event into a new session state plus an ordered list of timer effects for the
 * caller to carry out, without doing any timing itself. `reduce` dispatches on the event, and
 * `outcome` decides what follows a finished segment. `commit` applies that decision, and `enter`
 * starts the next segment, skipping zero-length ones. `arm` builds the deadline, cue and snapshot
 * effects for a counting segment, and `fastForward` replays background time through the same
 * `commit`/`begin` path. Every returned state that differs from its input passes through `bump`,
 * so its generation rises; inapplicable events return the input state and no effects.
 */
package evvirel.archerytimer.domain.session

import evvirel.archerytimer.domain.presets.SegmentKind
import kotlin.time.Duration
import kotlin.time.Duration.Companion.ZERO
import kotlin.time.Duration.Companion.seconds

/**
 * The session state machine, as a pure function: `reduce(state, event) -> (state, effects)`.
 *
 * Time is event-driven (not polled): the reducer arms a [TimerEffect.armDeadline] and expects a
 * [TimerEvent.deadlineReached] once it expires.
 */

// Bounds on the catch-up walk in `fastForward` and on zero-length fall-through in `enter`.
private const val MAX_CATCH_UP_TRANSITIONS = 200
/**
 * From any kind, the loop in `enter` returns within two passes (prep or rest falls to shoot, and a
 * zero shoot finishes), so this bound is not reached by those kinds.
 */
private const val MAX_FALL_THROUGH = 4

fun reduce(state: SessionState, event: TimerEvent, config: SessionConfig): Pair<SessionState, List<TimerEffect>> {
    // Returned unchanged and unbumped whenever an event does not apply to the current activity, so
    // callers can see that nothing happened.
    val none: Pair<SessionState, List<TimerEffect>> = state to emptyList()
    return when (event) {

        TimerEvent.startPressed, TimerEvent.restartPressed -> {
            // Ignore Start/Restart while a segment is already counting.
            if (state.activity is Activity.counting) none
            else {
                val (began, effects) = begin(state, config)
                // In list order, `cancelTimers` comes before the `armDeadline` and `scheduleCues`
                // produced by `begin`, so stale timers are listed for clearing before the fresh
                // ones.
                bump(began) to listOf(TimerEffect.haptic(HapticKind.heavy), TimerEffect.play(Sound.alert), TimerEffect.cancelTimers) + effects
            }
        }

        is TimerEvent.pausePressed -> {
            val counting = state.activity as? Activity.counting ?: return none
            val segment = counting.segment
            // The time left comes from the event, not from state, and is clamped so a late pause
            // never stores a negative remainder.
            val paused = state.copy(activity = Activity.paused(segment, maxOf(event.remaining, ZERO)))
            bump(paused) to listOf(
                TimerEffect.haptic(HapticKind.light),
                TimerEffect.cancelTimers,
                TimerEffect.publishSnapshot,
            )
        }

        TimerEvent.resumePressed -> {
            val paused = state.activity as? Activity.paused ?: return none
            val resumed = state.copy(activity = Activity.counting(paused.segment))
            // Re-arms for the stored remainder rather than the full segment duration, so cues are
            // planned only within what is left.
            bump(resumed) to (listOf(TimerEffect.haptic(HapticKind.light), TimerEffect.play(Sound.alert)) +
                arm(paused.segment, paused.remaining, config))
        }

        TimerEvent.resetPressed -> {
            // Keeps the old generation so that `bump` yields a value strictly above the pre-reset
            // one.
            bump(SessionState(activity = Activity.idle, iteration = 0, generation = state.generation)) to
                listOf(TimerEffect.cancelTimers, TimerEffect.publishSnapshot)
        }

        TimerEvent.skipPressed -> {
            val counting = state.activity as? Activity.counting ?: return none
            val segment = counting.segment
            val outcome = outcome(segment, state, config)
            // Leaving a shoot advances the iteration. For example, with iteration 0 and 3
            // repetitions, this starts a rest if `restSeconds(1)` is positive, and otherwise
            // starts the next shoot.
            val (next, effects) = commit(outcome, fromShoot = segment.kind == SegmentKind.shoot, state, config)
            next to (listOf(TimerEffect.haptic(HapticKind.light), TimerEffect.play(outcome.boundarySound), TimerEffect.cancelTimers) + effects)
        }

        TimerEvent.nextAlternatePressed -> {
            val paused = state.activity as? Activity.paused ?: return none
            val segment = paused.segment
            val outcome = outcome(segment, state, config)
            // Same advance as skip, but taken from a paused segment rather than a counting one.
            val (next, effects) = commit(outcome, fromShoot = segment.kind == SegmentKind.shoot, state, config)
            next to (listOf(TimerEffect.haptic(HapticKind.light), TimerEffect.play(outcome.boundarySound), TimerEffect.cancelTimers) + effects)
        }

        TimerEvent.deadlineReached -> {
            // A restart delay ended: start over from prep with iteration 0.
            if (state.activity is Activity.restartPending) {
                val (began, effects) = begin(state, config)
                bump(began) to (listOf(TimerEffect.play(Sound.alert)) + effects)
            } else {
                val counting = state.activity as? Activity.counting ?: return none
                val segment = counting.segment
                val outcome = outcome(segment, state, config)
                // With a zero hold, `outcome` is computed here only for the boundary sound; the
                // advance itself waits for `zeroHoldElapsed`, which recomputes it from the held
                // segment.
                if (config.zeroHold > ZERO) {
                    // Hold the zero state, then advance.
                    bump(state.copy(activity = Activity.holdingZero(segment))) to listOf(
                        TimerEffect.play(outcome.boundarySound),
                        TimerEffect.holdZero(config.zeroHold),
                        TimerEffect.publishSnapshot,
                    )
                } else {
                    val (next, effects) = commit(outcome, fromShoot = segment.kind == SegmentKind.shoot, state, config)
                    next to (listOf(TimerEffect.play(outcome.boundarySound)) + effects)
                }
            }
        }

        TimerEvent.limitReached -> {
            val counting = state.activity as? Activity.counting ?: return none
            val segment = counting.segment
            // Marks the limit once per shoot; repeated or non-shoot limit events change nothing.
            if (segment.kind != SegmentKind.shoot || segment.enteredLimit) return none
            bump(state.copy(activity = Activity.counting(segment.copy(enteredLimit = true)))) to
                listOf(TimerEffect.publishSnapshot)
        }

        TimerEvent.zeroHoldElapsed -> {
            val held = state.activity as? Activity.holdingZero ?: return none
            val segment = held.finished
            val outcome = outcome(segment, state, config)
            // `commit` already bumps the generation and supplies the effects, so nothing is added
            // here.
            commit(outcome, fromShoot = segment.kind == SegmentKind.shoot, state, config)
        }

        is TimerEvent.resumedFromBackground -> fastForward(event.overshoot, state, config)
    }
}

// Interval advancement

fun outcome(segment: Segment, state: SessionState, config: SessionConfig): Outcome = when (segment.kind) {
    SegmentKind.prep -> Outcome.startShoot
    SegmentKind.shoot -> {
        // The rest check uses the next iteration, matching `duration`, which reads
        // `state.iteration` after `commit` has incremented it.
        val nextIteration = state.iteration + 1
        // With 3 repetitions, a shoot at iteration 2 gives nextIteration 3, which is not below 3,
        // so the session restarts or finishes.
        if (nextIteration < config.repetitions) {
            if (config.restSeconds(nextIteration) > 0) Outcome.startRest else Outcome.startShoot
        } else {
            if (config.autoRestart) Outcome.restartAll else Outcome.finish
        }
    }
    SegmentKind.rest -> Outcome.startShoot
}

private fun commit(
    outcome: Outcome,
    fromShoot: Boolean,
    state: SessionState,
    config: SessionConfig,
): Pair<SessionState, List<TimerEffect>> {
    // Incrementing before `enter` makes `restSeconds` and `shootSeconds` look up the iteration
    // being entered.
    val advanced = if (fromShoot) state.copy(iteration = state.iteration + 1) else state
    return when (outcome) {
        Outcome.startShoot -> enter(SegmentKind.shoot, advanced, config).let { (s, e) -> bump(s) to e }
        Outcome.startRest -> enter(SegmentKind.rest, advanced, config).let { (s, e) -> bump(s) to e }
        Outcome.restartAll -> {
            if (config.restartDelay > ZERO) {
                // The iteration resets to 0 while waiting, so a snapshot taken during the delay
                // already shows the fresh round.
                val s = advanced.copy(activity = Activity.restartPending(config.restartDelay), iteration = 0)
                bump(s) to listOf(
                    TimerEffect.cancelTimers,
                    TimerEffect.armDeadline(config.restartDelay),
                    TimerEffect.publishSnapshot,
                )
            } else {
                enter(SegmentKind.prep, advanced.copy(iteration = 0), config).let { (s, e) -> bump(s) to e }
            }
        }
        Outcome.finish -> bump(advanced.copy(activity = Activity.finished)) to
            listOf(TimerEffect.cancelTimers, TimerEffect.publishSnapshot)
    }
}

/** Start (or restart) the whole session from the first prep, resetting the iteration counter. */
private fun begin(state: SessionState, config: SessionConfig): Pair<SessionState, List<TimerEffect>> {
    // The generation is carried over, and callers bump the result.
    val fresh = SessionState(activity = Activity.idle, iteration = 0, generation = state.generation)
    return enter(SegmentKind.prep, fresh, config)
}

/**
 * Enter [kind], falling through zero-length segments (0s prep / rest, or 0s shoot) into the next
 * transition until a positive-length segment is found or the session finishes.
 */
private fun enter(kind: SegmentKind, state: SessionState, config: SessionConfig): Pair<SessionState, List<TimerEffect>> {
    var next = kind
    repeat(MAX_FALL_THROUGH) {
        val seconds = duration(next, state, config)
        if (seconds > 0) {
            val segment = Segment(next, seconds.seconds)
            // A newly entered segment is armed for its full duration.
            return state.copy(activity = Activity.counting(segment)) to arm(segment, segment.duration, config)
        }
        // Zero-length segment: advance to the next logical segment.
        next = when (next) {
            SegmentKind.prep, SegmentKind.rest -> SegmentKind.shoot
            // A zero-length shoot has nothing to fall through to, so the session finishes.
            SegmentKind.shoot -> return state.copy(activity = Activity.finished) to
                listOf(TimerEffect.cancelTimers, TimerEffect.publishSnapshot)
        }
    }
    return state.copy(activity = Activity.finished) to listOf(TimerEffect.cancelTimers, TimerEffect.publishSnapshot)
}

private fun duration(kind: SegmentKind, state: SessionState, config: SessionConfig): Int = when (kind) {
    // Negative configured times are treated as zero-length and fall through.
    SegmentKind.prep -> config.prepTime.coerceAtLeast(0)
    SegmentKind.rest -> config.restSeconds(state.iteration).coerceAtLeast(0)
    SegmentKind.shoot -> config.shootSeconds(state.iteration).coerceAtLeast(0)
}

/**
 * Cues are planned within `remaining`, which is the full duration on entry and the leftover on
 * resume or catch-up.
 */
private fun arm(segment: Segment, remaining: Duration, config: SessionConfig): List<TimerEffect> = listOf(
    TimerEffect.armDeadline(remaining),
    TimerEffect.scheduleCues(CuePlan.cues(within = remaining, segment = segment, config = config)),
    TimerEffect.publishSnapshot,
)

// resumedFromBackground

/**
 * Advances [state] by [overshoot]: the wall-clock time that passed while the app was in the background.
 *
 * Walks the segment transitions that ended in between, then re-arms the segment it lands in. Landing
 * within the last [SessionConfig.limitTime] seconds of a shoot also enters the limit.
 */
private fun fastForward(
    overshoot: Duration,
    state: SessionState,
    config: SessionConfig,
): Pair<SessionState, List<TimerEffect>> {
    // Zero or negative overshoot, or a state not waiting on a deadline, returns the input
    // unchanged and unbumped.
    if (overshoot <= ZERO || !state.isWaitingOnDeadline) return state to emptyList()

    var now = state
    var remaining = overshoot

    // Each pass first leaves the current segment, whose deadline passed during the overshoot, then
    // checks whether the overshoot also covers the landed segment. Example: a shoot with 25s of
    // overshoot lands in a 20s rest, leaving 5s. The next pass lands in a 120s shoot and re-arms
    // it with 115s.
    repeat(MAX_CATCH_UP_TRANSITIONS) {
        when (val activity = now.activity) {

            is Activity.counting -> {
                // The segment we were in has ended: move on to the next one.
                now = commit(
                    outcome(activity.segment, now, config), activity.segment.kind == SegmentKind.shoot, now, config,
                ).first
            }

            is Activity.restartPending -> {
                now = begin(now, config).first
            }

            // Paused or terminal: nothing to advance.
            Activity.idle, is Activity.holdingZero, is Activity.paused, Activity.finished -> {
            }
        }

        when (val activity = now.activity) {

            is Activity.counting -> {
                val segment = activity.segment
                // The comparison is strict, so a segment exactly consumed by the overshoot counts
                // as ended and the walk continues.
                if (segment.duration > remaining) {
                    // Still inside this segment: re-arm it for the time that is left.
                    val rest = segment.duration - remaining
                    val entered = segment.copy(
                        enteredLimit = segment.kind == SegmentKind.shoot &&
                                rest <= config.limitTime.seconds,
                    )
                    now = now.copy(activity = Activity.counting(entered))
                    return bump(now) to (listOf(TimerEffect.cancelTimers) + arm(entered, rest, config))
                }
                remaining -= segment.duration
            }

            is Activity.restartPending -> {
                // The same strict rule applies to the restart delay; otherwise `begin` runs on the
                // next pass.
                if (activity.delay > remaining) {
                    return bump(now) to listOf(
                        TimerEffect.cancelTimers,
                        TimerEffect.armDeadline(activity.delay - remaining),
                        TimerEffect.publishSnapshot,
                    )
                }
                remaining -= activity.delay
            }

            // No longer waiting on a deadline: stop here.
            is Activity.holdingZero, Activity.idle, is Activity.paused, Activity.finished -> {
                // Reached when a transition lands in finished, for example a `finish` outcome or a
                // zero-length shoot.
                return bump(now) to listOf(TimerEffect.cancelTimers, TimerEffect.publishSnapshot)
            }
        }
    }

    // Ran out of transitions mid-run: finish rather than leave an endless session on screen.
    if (now.isWaitingOnDeadline) now = now.copy(activity = Activity.finished)
    return bump(now) to listOf(TimerEffect.cancelTimers, TimerEffect.publishSnapshot)
}

/**
 * Unsigned addition wraps to zero at the maximum.
 */
private fun bump(state: SessionState) = state.copy(generation = state.generation + 1u)
