package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.AudioPort
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.HapticPort
import evvirel.archerytimer.domain.ports.IdlePort
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.Activity
import evvirel.archerytimer.domain.session.AvailableActions
import evvirel.archerytimer.domain.session.Countdown
import evvirel.archerytimer.domain.session.SessionConfig
import evvirel.archerytimer.domain.session.SessionState
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.session.TimerEvent
import evvirel.archerytimer.domain.session.reduce
import evvirel.archerytimer.domain.sync.AlternatingLine
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.Repetition
import evvirel.archerytimer.domain.sync.WallTime

import kotlin.math.min
import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives a timer session: feeds events to [reduce], keeps the resulting [SessionState], and runs the effects through the
 * interpreter.
 */
class TimerSession(
    settings: StoredSettings,
    private val clock: ClockPort,
    audio: AudioPort,
    haptics: HapticPort,
    private val idle: IdlePort,
    scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(SessionState())
    val stateFlow: StateFlow<SessionState> = _state.asStateFlow()
    private val _config = MutableStateFlow(config(settings))
    /** The config in force; changed through [reconfigure]. */
    val configFlow: StateFlow<SessionConfig> = _config.asStateFlow()
    /** If set, called when the interpreter publishes or when deferred settings take effect. */
    var onPublish: (() -> Unit)? = null

    /** Who is on which side; set through [assign]. */
    private val _assignment = MutableStateFlow(LineAssignment.none(clock.wallNow))
    val assignmentFlow: StateFlow<LineAssignment> = _assignment.asStateFlow()
    val assignment: LineAssignment get() = _assignment.value

    /** Competition mode: when on, the line labels show and stand-by silencing applies. */
    private val _isCompetition = MutableStateFlow(false)
    val isCompetitionFlow: StateFlow<Boolean> = _isCompetition.asStateFlow()
    val isCompetition: Boolean get() = _isCompetition.value

    private val interpreter = EffectInterpreter(clock, audio, haptics, scope)
    private var holdingIdleAssertion = false
    /** Settings that arrived mid-round, applied after the round ends. See [reconfigure]. */
    private var pendingSettings: StoredSettings? = null

    init {
        interpreter.soundsEnabled = settings.soundsEnabled
        interpreter.voiceEnabled = settings.voiceCountdownEnabled
        // Timed events from the interpreter go through apply and reduce in the same way as button
        // presses.
        interpreter.onEvent = { apply(it) }
        interpreter.onPublish = { onPublish?.invoke() }
    }

    // region State ------------------------------------------------------------

    val state: SessionState get() = _state.value
    val config: SessionConfig get() = _config.value
    val phase: TimerPhase get() = state.phase

    /** The whole seconds to display; the rule is [Countdown.displayedSeconds]. The interpreter supplies the remaining time. */
    val displayedSeconds: Int get() = Countdown.displayedSeconds(remaining)

    /** Time left: the interpreter's while counting or waiting to restart, the frozen value when paused, zero otherwise. */
    val remaining: Duration
        get() = when (val activity = state.activity) {
            is Activity.paused -> activity.remaining
            is Activity.holdingZero -> Duration.ZERO
            is Activity.counting, is Activity.restartPending -> interpreter.remaining ?: Duration.ZERO
            Activity.idle, Activity.finished -> Duration.ZERO
        }

    /** The waiting until the next round, in [Activity.restartPending], or null outside that. */
    val restartsIn: Duration?
        get() = if (state.activity is Activity.restartPending) remaining else null

    /** The whole seconds until the next round, or zero when not waiting; the rule is [Countdown.displayedSeconds]. */
    val restartSeconds: Int get() = Countdown.displayedSeconds(restartsIn ?: Duration.ZERO)

    /** Anchor for the tick display, from [Countdown.tickAnchor]. */
    val tickAnchor: WallTime get() = Countdown.tickAnchor(remaining, clock.wallNow)

    /** The absolute end time while waiting on the deadline, else null. */
    val deadlineDate: WallTime?
        get() = if (state.isWaitingOnDeadline) {
            // The end time is the wall-clock time now plus the remaining time. For example, 40 s
            // remaining gives a deadline 40 s from now.
            clock.wallNow.addingTimeInterval(Countdown.seconds(remaining))
        } else {
            null
        }

    /** "Round N of M", or null with a single round. */
    val repetitionLabel: Repetition?
        get() {
            // Zero repetitions also yields no label.
            if (config.repetitions <= 1) return null
            // The current round is capped at the total. With 3 repetitions and an iteration of 3,
            // the label stays "3 of 3".
            return Repetition(current = min(state.iteration + 1, config.repetitions), total = config.repetitions)
        }

    /** What the view should offer right now, the rule being [AvailableActions]. */
    val actions: List<TimerAction> get() = AvailableActions.actions(state, config)

    val isRunning: Boolean get() = state.phase.isCounting
    val isEndUnderWay: Boolean
        get() = when (state.activity) {
            is Activity.counting, is Activity.paused, is Activity.holdingZero -> true
            // Waiting to restart does not count as an end under way, so hasShotOut is false during
            // that wait.
            Activity.idle, Activity.finished, is Activity.restartPending -> false
        }

    // region Competition-mode label logic ------------------------------------

    /** Whose end this is; null when competition mode is off. See [AlternatingLine.label]. */
    val lineLabel: LineLabel?
        get() = if (!isCompetition) null else AlternatingLine.label(assignment, state.iteration)

    /** Whether to label the upcoming end; false when competition mode is off. */
    val isUpNext: Boolean
        get() = isCompetition && AlternatingLine.isUpNext(
            assignment = assignment,
            iteration = state.iteration,
            isAlternate = config.isAlternate,
            isIdle = state.activity == Activity.idle,
        )

    /** Whether this side has shot out its end; false when competition mode is off or no end is under way. */
    val hasShotOut: Boolean
        get() = if (isCompetition && isEndUnderWay) {
            AlternatingLine.hasShotOut(assignment, state.iteration, config.repetitions, config.isAlternate)
        } else {
            false
        }

    /** Whether this side stands by; false when competition mode is off. */
    val standsBy: Boolean
        get() = isCompetition && AlternatingLine.standsBy(assignment, state.iteration, config.isAlternate, isEndUnderWay)

    // endregion

    // endregion

    // region Commands ---------------------------------------------------------

    fun start() = apply(TimerEvent.startPressed)
    fun restart() = apply(TimerEvent.restartPressed)
    fun resume() = apply(TimerEvent.resumePressed)
    fun reset() = apply(TimerEvent.resetPressed)
    fun skip() = apply(TimerEvent.skipPressed)
    fun nextAlternate() = apply(TimerEvent.nextAlternatePressed)
    /** Pauses at the interpreter's current remaining time. */
    fun pause() = apply(TimerEvent.pausePressed(interpreter.remaining ?: Duration.ZERO))
    fun pause(at: Duration) = apply(TimerEvent.pausePressed(at))

    /** Takes a new line assignment and updates silencing. */
    fun assign(assignment: LineAssignment) {
        // An equal assignment returns early, which skips redundant silencing updates.
        if (assignment == this.assignment) return
        _assignment.value = assignment
        updateSilence()
    }

    /** Runs an action by the shared rules; pause carries the current remaining time. */
    fun perform(action: TimerAction) {
        // Pause is handled here so that its event carries the interpreter's current remaining
        // time.
        if (action == TimerAction.pause) {
            pause()
            return
        }
        // An action that maps to no event is ignored.
        val event = AvailableActions.event(action) ?: return
        apply(event)
    }

    /** Performs the first primary action on offer, if there is one. */
    fun primaryAction() {
        val action = actions.firstOrNull { it.isPrimary } ?: return
        perform(action)
    }

    /** Called when the app returns to the foreground. Reports time that passed the deadline while in the background. */
    fun returnedToForeground() {
        // The interpreter is told of the return first, even when nothing is waiting on the
        // deadline.
        interpreter.returnedToForeground()
        if (!state.isWaitingOnDeadline) return
        val finishesAt = interpreter.deadline ?: return
        // With the deadline at 100 s on the clock and now at 103 s, the overshoot is 3 s. A zero
        // or negative overshoot means the deadline has not passed, so no event is sent.
        val overshoot = clock.now - finishesAt
        if (overshoot > Duration.ZERO) {
            apply(TimerEvent.resumedFromBackground(overshoot))
        }
    }

    /** Called when leaving the foreground. */
    fun leavingForeground() {
        interpreter.prepareForBackground()
    }

    /**
     * The user's settings changed. Sound, voice and competition flags take effect at once. A changed config is queued in
     * [pendingSettings] while counting; otherwise it is applied right away with a reset.
     */
    fun reconfigure(settings: StoredSettings) {
        interpreter.soundsEnabled = settings.soundsEnabled
        interpreter.voiceEnabled = settings.voiceCountdownEnabled
        _isCompetition.value = settings.competitionMode
        updateSilence()
        val next = config(settings)
        // With the config unchanged, the flags above still change at once, but the round is
        // neither reset nor queued, and a config queued earlier in this round is dropped.
        if (next == config) { pendingSettings = null; return }
        when (state.activity) {
            is Activity.counting -> pendingSettings = settings
            Activity.idle, Activity.finished, is Activity.paused, is Activity.holdingZero, is Activity.restartPending -> {
                // Any older queued settings are dropped so they cannot later overwrite this
                // config.
                pendingSettings = null
                _config.value = next
                // Paused, held-at-zero and restart-pending states lose their progress here,
                // because the new config resets the session.
                apply(TimerEvent.resetPressed)
            }
        }
    }

    // endregion

    // region Core -------------------------------------------------------------

    private fun apply(event: TimerEvent) {
        val (next, effects) = reduce(state, event, config)
        // An event that changes nothing and yields no effects is dropped here, so repeated presses
        // never rerun the interpreter, the idle assertion or the silencing.
        if (next == state && effects.isEmpty()) return
        // The state is stored before the effects run because the interpreter may call back into
        // apply through onEvent, and that nested call must reduce from the new state.
        _state.value = next
        interpreter.run(effects)
        updateIdleAssertion()
        updateSilence()
        // This runs last so that queued settings are only applied once the reduced state has left
        // counting.
        applyPendingSettings()
    }

    /** Applies queued settings once counting has stopped, and publishes. */
    private fun applyPendingSettings() {
        val pending = pendingSettings ?: return
        // A round still counting keeps the queued settings; they wait for a later event that stops
        // it.
        if (state.phase.isCounting) return // still running, so still wait.
        pendingSettings = null
        _config.value = config(pending)
        // Publish the changed config.
        onPublish?.invoke()
    }

    /** Silences the interpreter while this side stands by. */
    private fun updateSilence() {
        interpreter.isSilenced = standsBy
    }

    /** Hold the idle-timer assertion across the whole active interval (including auto-restart waits) so the screen stays awake. */
    private fun updateIdleAssertion() {
        // restartsIn is non-null only in restartPending, so the screen also stays awake during the
        // wait between rounds.
        val wanted = state.phase.isCounting || restartsIn != null
        // The assertion only changes on a transition, so begin and end alternate and begin is
        // never called twice in a row.
        if (wanted == holdingIdleAssertion) return
        holdingIdleAssertion = wanted
        if (wanted) idle.begin() else idle.end()
    }

    // endregion

    private companion object {
        /** Builds the config the reducer consumes from the active preset plus the auto-restart, zero-hold, and restart-delay settings. */
        fun config(settings: StoredSettings): SessionConfig = settings.activePreset.sessionConfig(
            autoRestart = settings.autoRestart,
            zeroHold = settings.zeroHold,
            restartDelay = settings.autoRestartDelay,
        )
    }
}
