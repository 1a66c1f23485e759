/*
 * Keeps a controller's view of a remote timer peer and sends it commands over a ControlTransport,
 * publishing link state, the latest snapshot, clock offset, pending action and failure as
 * StateFlows. connect must succeed before anything else runs: it resets sync state, starts a pump
 * that feeds every inbound message to receive, starts a prober loop, and asks the peer for its
 * state. The prober sends clock probes and runs checkLiveness, which marks the link lost after
 * silence and reconnects over a local network. Outgoing messages go through enqueue, which chains
 * jobs so they are sent in call order. Remaining time is derived from the snapshot, local wall
 * time and the estimated offset.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.ControlTransport
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.Countdown
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.ClockOffset
import evvirel.archerytimer.domain.sync.ClockProbe
import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.ControlCommand
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.SyncMessage
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.TimerSnapshot
import evvirel.archerytimer.domain.sync.WallTime

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RemoteSession(
    private val transport: ControlTransport,
    private val clock: ClockPort,
    private val scope: CoroutineScope,
    private val silenceTimeout: Double = defaultSilenceTimeout
) {
    /**
     * idle before connect and after disconnect; lost after a failed connect, a networkUnavailable
     * report or silence; receive turns lost back into connected.
     */
    enum class Link { idle, connecting, connected, lost }

    companion object {
        /**
         * Seconds without any inbound message before checkLiveness marks the link lost.
         */
        const val defaultSilenceTimeout: Double = 12.0
        /**
         * Seconds after connecting with no snapshot before the link is reported unanswered.
         */
        private const val answerTimeout = 8.0
        /**
         * Counts only when the failure says the host was reached; the count resets on any message,
         * connect, retry and disconnect.
         */
        private const val maxReconnectAttempts = 5

        /**
         * standby also maps to reset; close has no command, so perform ignores it.
         */
        internal fun command(action: TimerAction): ControlCommand? = when (action) {
            TimerAction.start -> ControlCommand.start
            TimerAction.pause -> ControlCommand.pause
            TimerAction.resume -> ControlCommand.resume
            TimerAction.reset -> ControlCommand.reset
            TimerAction.skip -> ControlCommand.skip
            TimerAction.next -> ControlCommand.nextAlternate
            TimerAction.restart -> ControlCommand.restart
            TimerAction.standby -> ControlCommand.reset
            TimerAction.close -> null
        }

        /**
         * How long pendingAction stays set if no newer snapshot confirms it.
         */
        private val pendingGiveUp = 3.seconds
        private val watchdogInterval = 5.seconds
    }

    private val _link = MutableStateFlow(Link.idle)
    val linkFlow: StateFlow<Link> = _link.asStateFlow()
    val link: Link get() = _link.value

    private val _snapshot = MutableStateFlow<TimerSnapshot?>(null)
    val snapshotFlow: StateFlow<TimerSnapshot?> = _snapshot.asStateFlow()

    private val _peer = MutableStateFlow<PeerDescriptor?>(null)
    val peerFlow: StateFlow<PeerDescriptor?> = _peer.asStateFlow()

    private val _clockOffset = MutableStateFlow(0.0)
    val clockOffsetFlow: StateFlow<Double> = _clockOffset.asStateFlow()

    private val _offsetUncertainty = MutableStateFlow<Double?>(null)
    val offsetUncertaintyFlow: StateFlow<Double?> = _offsetUncertainty.asStateFlow()

    private val _failure = MutableStateFlow<SyncError?>(null)
    val failureFlow: StateFlow<SyncError?> = _failure.asStateFlow()

    val snapshot: TimerSnapshot? get() = _snapshot.value

    val peer: PeerDescriptor? get() = _peer.value

    val clockOffset: Double get() = _clockOffset.value

    val offsetUncertainty: Double? get() = _offsetUncertainty.value

    val failure: SyncError? get() = _failure.value

    /**
     * Called on the pump coroutine after each accepted snapshot.
     */
    var onSnapshot: (() -> Unit)? = null
    private val _pendingAction = MutableStateFlow<TimerAction?>(null)

    val pendingActionFlow: StateFlow<TimerAction?> = _pendingAction.asStateFlow()

    val pendingAction: TimerAction? get() = _pendingAction.value

    /**
     * Rolling window of probe samples; only connect clears it, not a reconnect in checkLiveness.
     */
    private var samples: List<ClockOffset.Sample> = emptyList()
    private var pump: Job? = null
    private var prober: Job? = null
    private var pendingTimeout: Job? = null
    /**
     * Last send job; each new send joins it first, so sends keep call order.
     */
    private var outbox: Job? = null
    private var lastHeard: WallTime = clock.wallNow
    private var connectedAt: WallTime = clock.wallNow
    private var reconnectAttempts: Int = 0

    val displayedSeconds: Int
        get() = remaining?.let { Countdown.displayedSeconds(it) } ?: 0

    /**
     * The seconds are truncated to whole milliseconds, e.g. 12.3456 s gives 12345 ms; null without
     * a snapshot or estimate.
     */
    val remaining: Duration?
        get() {
            val current = snapshot ?: return null
            val seconds =
                ClockOffset.remaining(current, clock.wallNow, clockOffset) ?: return null
            return (seconds * 1000.0).toInt().milliseconds
        }

    /**
     * With no remaining time the anchor is computed from zero.
     */
    val tickAnchor: WallTime
        get() = Countdown.tickAnchor(
            remaining ?: Duration.ZERO,
            clock.wallNow
        )

    val phase: TimerPhase get() = snapshot?.phase ?: TimerPhase.waiting

    val actions: List<TimerAction> get() = snapshot?.actions ?: emptyList()

    /**
     * Only the end phase has a restart countdown; other phases give null.
     */
    val restartSeconds: Int?
        get() = when {
            phase != TimerPhase.end ->
                null

            else ->
                remaining?.let { Countdown.displayedSeconds(it) }
        }

    /**
     * On failure the pump and prober are not started and the link stays lost until retry or
     * another connect.
     */
    suspend fun connect(peer: PeerDescriptor) {
        _peer.value = peer
        _link.value = Link.connecting
        try {
            transport.connect(peer)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Exceptions that are not SyncError are reported as notConnected.
            _failure.value = (error as? SyncError) ?: SyncError.notConnected
            _link.value = Link.lost
            return
        }
        _link.value = Link.connected
        _failure.value = null
        lastHeard = clock.wallNow
        connectedAt = clock.wallNow
        reconnectAttempts = 0
        // The offset window starts empty before the pump and prober start, so the first probe
        // replies build a fresh estimate.
        samples = emptyList()
        _clockOffset.value = 0.0
        _offsetUncertainty.value = null
        startPump()
        startProbing()
        sendCommand(ControlCommand.requestState)
    }

    /**
     * Jobs are cancelled before the transport closes, so no liveness check reconnects afterwards.
     */
    suspend fun disconnect() {
        pump?.cancel()
        prober?.cancel()
        pendingTimeout?.cancel()
        outbox?.cancel()
        outbox = null
        _pendingAction.value = null
        reconnectAttempts = 0
        _failure.value = null
        transport.disconnect()
        _link.value = Link.idle
        _snapshot.value = null
        _peer.value = null
    }

    fun perform(
        action: TimerAction,
        startAt: WallTime? = null,
        remaining: Double? = null
    ) {
        // The action stays pending until a newer snapshot arrives or three seconds pass.
        val command = command(action) ?: return
        _pendingAction.value = action
        sendCommand(command, startAt, remaining)
        // Cancelling the old timer gives each new action its own full three seconds.
        pendingTimeout?.cancel()
        pendingTimeout = scope.launch {
            val deadline = clock.now.plus(pendingGiveUp)
            clock.sleep(deadline)
            if (!isActive) return@launch
            _pendingAction.value = null
        }
    }

    /**
     * Sends reset without marking an action pending.
     */
    internal fun alignForStart() = sendCommand(ControlCommand.reset)

    fun send(configuration: TimerConfiguration) = enqueue(SyncMessage.configure(configuration))

    fun send(assignment: LineAssignment) = enqueue(SyncMessage.display(assignment))

    private fun sendCommand(
        command: ControlCommand,
        startAt: WallTime? = null,
        remaining: Double? = null
    ) {
        // Only commands that depend on seen state carry the generation of the current snapshot,
        // null if none has arrived.
        val generation =
            if (command.dependsOnSeenState)
                snapshot?.generation
            else
                null
        val envelope = CommandEnvelope(
            sentAt = clock.wallNow,
            command = command,
            expectedGeneration = generation,
            startAt = startAt?.let { it.addingTimeInterval(clockOffset) },
            remaining = remaining
        )
        enqueue(SyncMessage.command(envelope))
    }

    /**
     * Send errors are swallowed, and join returns even after a failed send, so one failure does
     * not block later messages.
     */
    private fun enqueue(message: SyncMessage) {
        val previous = outbox
        outbox = scope.launch {
            previous?.join()
            try {
                transport.send(message)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    private fun startPump() {
        pump?.cancel()
        val inbound = transport.inbound
        // Undispatched start begins collecting before connect goes on to send requestState.
        pump = scope.launch(
            start = CoroutineStart.UNDISPATCHED
        ) {
            inbound.collect { receive(it) }
        }
    }

    private fun receive(message: SyncMessage) {
        // Any message counts as a sign of life: it resets the silence clock and attempts and
        // clears the failure.
        lastHeard = clock.wallNow
        reconnectAttempts = 0
        if (link == Link.lost) _link.value = Link.connected
        _failure.value = null
        when (message) {
            is SyncMessage.snapshot -> {
                // With a current generation of 5 in the same run, an incoming 5 is dropped and 6
                // accepted; a snapshot from another run is always accepted.
                val incoming = message.snapshot
                val current = snapshot
                // Ignore snapshots of the same run that are not newer than the current one.
                if (
                    incoming.isSameRun(current)
                    && incoming.generation <= (current?.generation ?: 0u)
                ) return
                _snapshot.value = incoming
                _link.value = Link.connected
                onSnapshot?.invoke()
                // An accepted snapshot confirms the pending action and ends its timer.
                pendingTimeout?.cancel()
                _pendingAction.value = null
            }
            is SyncMessage.probeReply -> {
                val sample =
                    ClockOffset.sample(message.probe, clock.wallNow) ?: return
                // Once the window is full, the oldest sample is dropped.
                samples = (samples + sample).takeLast(ClockOffset.windowSize)
                _clockOffset.value = ClockOffset.estimate(samples)
                _offsetUncertainty.value = ClockOffset.uncertainty(samples)
            }
            else -> Unit
        }
    }

    private fun startProbing() {
        prober?.cancel()
        prober = scope.launch {
            // Rounds 0, 1 and 2 are one second apart, then every five seconds.
            var round = 0
            while (isActive) {
                sendProbe()
                checkLiveness()
                // Probe every second for the first rounds, then at the watchdog interval.
                clock.sleep(
                    clock.now.plus(
                        if (round < 3) 1.seconds else watchdogInterval
                    )
                )
                // Capping stops the counter from overflowing on long sessions.
                if (round < Int.MAX_VALUE) round++
            }
        }
    }

    private suspend fun checkLiveness() {
        if (link != Link.connected && link != Link.lost) return
        // Any failure the transport reports is shown, but only networkUnavailable drops the link.
        val reported = transport.takeFailure()
        if (reported != null) {
            _failure.value = reported
            if (reported is SyncError.networkUnavailable) _link.value = Link.lost
        }
        // Unanswered is set only while connected, with no snapshot yet, more than eight seconds
        // after connecting, and with no other failure.
        if (
            link == Link.connected
            && snapshot == null
            && clock.wallNow
                .timeIntervalSince(connectedAt) > answerTimeout
            && failure == null
        ) _failure.value = SyncError.unanswered
        // With the default of 12, a last message 13 s ago marks the link lost, with silent if a
        // snapshot was seen and unanswered otherwise.
        if (clock.wallNow.timeIntervalSince(lastHeard)
            > silenceTimeout
        ) {
            _link.value = Link.lost
            if (failure == null) _failure.value =
                if (snapshot == null) SyncError.unanswered
                else SyncError.silent
            pendingTimeout?.cancel()
            _pendingAction.value = null
        }
        // Reconnecting is tried only for a lost link to a known peer over the local network.
        if (link != Link.lost) return
        val peer = peer ?: return
        if (peer.via != PeerDescriptor.Transport.localNetwork) return
        // Attempts are only limited when the host was actually reached.
        val reachedTheHost = failure?.reachedTheHost ?: true
        if (reachedTheHost) {
            if (reconnectAttempts >= maxReconnectAttempts) return
            reconnectAttempts += 1
        }
        try {
            transport.connect(peer)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed reconnect is tried again on the next prober round.
            return
        }
        // Fresh timestamps keep the next round from declaring silence at once; the link stays lost
        // until receive hears a message.
        lastHeard = clock.wallNow
        connectedAt = clock.wallNow
        sendCommand(ControlCommand.requestState)
    }

    /**
     * Resets the attempt count and silence clock, then runs a full connect, which restarts the
     * pump and prober.
     */
    suspend fun retry() {
        val peer = peer ?: return
        reconnectAttempts = 0
        lastHeard = clock.wallNow
        _failure.value = null
        connect(peer)
    }

    fun clearFailure() {
        _failure.value = null
    }

    /**
     * t0 is local wall time; receive turns the reply into an offset sample.
     */
    private fun sendProbe() =
        enqueue(
            SyncMessage.probe(ClockProbe(t0 = clock.wallNow))
        )
}
