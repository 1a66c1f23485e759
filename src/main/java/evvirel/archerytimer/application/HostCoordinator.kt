package evvirel.archerytimer.application

import evvirel.archerytimer.application.usecases.ApplyRemoteCommand
import evvirel.archerytimer.application.usecases.MirrorToPeers
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.HostHealth
import evvirel.archerytimer.domain.ports.SilentStats
import evvirel.archerytimer.domain.ports.StatsPort
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.ports.TimerHost
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.stats.StatEvent
import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.ControlCommand
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.PairingCode
import evvirel.archerytimer.domain.sync.ScheduledStart
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.TimerSnapshot

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The hosting side of timer sync: advertises under a pairing code, feeds commands,
 * configurations and line assignments from every host into the app, and publishes
 * snapshots of the timer back to them.
 *
 * The pairing code is generated and kept locally, not in sync state.
 */
public class HostCoordinator(
    private val session: TimerSession,
    private val hosts: List<TimerHost>,
    private val clock: ClockPort,
    private val preset: () -> Pair<String, String>,
    private val scope: CoroutineScope,
    private val persist: (Boolean, String?) -> Unit = { _, _ -> },
    private val configure: (TimerConfiguration) -> Unit = {},
    private val assign: (LineAssignment) -> Unit = {},
    private val stats: StatsPort = SilentStats(),
) {
    private val _pairingCode = MutableStateFlow<String?>(null)
    public val pairingCodeFlow: StateFlow<String?> = _pairingCode.asStateFlow()

    private val _isAdvertising = MutableStateFlow(false)
    public val isAdvertisingFlow: StateFlow<Boolean> = _isAdvertising.asStateFlow()

    /** Observable form of [failure]. */
    private val _failure = MutableStateFlow<SyncError?>(null)
    public val failureFlow: StateFlow<SyncError?> = _failure.asStateFlow()

    private val mirror = MirrorToPeers(clock)
    private val applyRemote = ApplyRemoteCommand(session)

    private val pumps = mutableListOf<Job>()

    /** A control from a watch is recorded in the stats at most once. */
    private var countedWatch = false

    /** The in-flight advertising, kept so stopping can cancel it. */
    private var hosting: Job? = null

    public val pairingCode: String? get() = _pairingCode.value

    public val isAdvertising: Boolean get() = _isAdvertising.value

    public val failure: SyncError? get() = _failure.value

    /** Offered each remote action first. Returning true means it was taken care of there
     * and the local session is left alone. */
    public var relay: ((TimerAction) -> Boolean)? = null

    /** When set, supplies the snapshot and elapsed seconds that peers mirror instead of
     * the local [TimerSession]. */
    public var driven: (() -> Pair<TimerSnapshot, Double>)? = null

    /** A start waiting out its lead time. A control that arrives first takes its place. */
    private var scheduled: Job? = null

    init {
        // Session publishes go through here so that a driven snapshot takes precedence.
        session.onPublish = { publish() }
        startPumps()
    }

    private fun startPumps() {
        hosts.forEach { host ->
            pumps += scope.launch {
                // A host's companion flag is what marks its commands as coming from a watch.
                host.commands.collect { handle(it, host.isCompanion) }
            }
            pumps += scope.launch {
                host.configurations.collect { configure(it) }
            }
            pumps += scope.launch {
                host.displays.collect { assign(it) }
            }
            pumps += scope.launch {
                host.authenticationGivenUp.collect { stopAdvertising() }
            }
            pumps += scope.launch {
                host.health.collect { observe(it) }
            }
        }
    }

    /** Puts hosting back the way it was left, including back on the air when it was. */
    public fun restore(sharing: Boolean, code: String?) {
        _pairingCode.value = code
        if (sharing) startAdvertising()
    }

    /** Starts advertising under the stored pairing code, making one if there is none. */
    public fun startAdvertising() {
        // Repeated calls do not launch a second hosting attempt.
        if (isAdvertising) return
        // A stored code is reused so peers paired earlier can still find this host.
        val code = pairingCode ?: PairingCode.make()
        _pairingCode.value = code
        _isAdvertising.value = true
        // A new attempt starts with no failure showing.
        _failure.value = null
        persist(true, code)
        hosting = scope.launch { beginHosting(code) }
    }

    /** Passes the new name on to every host. */
    public fun rename(name: String) {
        scope.launch { hosts.forEach { it.rename(name) } }
    }

    public fun stopAdvertising() {
        // Stopping twice does nothing, including the stop that follows a failed start.
        if (!isAdvertising) return
        scheduled?.cancel()
        scheduled = null
        _isAdvertising.value = false
        persist(false, pairingCode)
        // An advertising attempt still in flight must not bring the hosts back up.
        hosting?.cancel()
        hosting = null
        // Every host is told to stop, including any that never started.
        scope.launch { hosts.forEach { it.stopAdvertising() } }
    }

    /** Replaces the pairing code; while advertising, the hosts are restarted under the new one. */
    public fun regeneratePairingCode() {
        val fresh = PairingCode.make()
        _pairingCode.value = fresh
        // The new code is stored even when not advertising, so it is the one used next time.
        persist(isAdvertising, fresh)
        if (isAdvertising) {
            // The attempt under the old code is cancelled first so it cannot finish starting hosts
            // after the restart.
            hosting?.cancel()
            // Stopping and restarting share one job, so the restart under the new code only begins
            // after every host has been stopped.
            hosting = scope.launch {
                hosts.forEach { it.stopAdvertising() }
                beginHosting(fresh)
            }
        }
    }

    /**
     * A host that cannot start ends the attempt rather than being skipped past: the error
     * is reported and advertising stops.
     */
    private suspend fun beginHosting(code: String) {
        for (host in hosts) {
            try {
                host.startAdvertising(code)
            } catch (failure: CancellationException) {
                // Cancellation is not a failure to report.
                throw failure
            } catch (other: Exception) {
                report(other)
                // Hosts already started in this attempt are stopped too, and the reported failure
                // stays set.
                stopAdvertising()
                return
            }
            // Stop early once this attempt has been cancelled.
            if (!currentCoroutineContext().isActive) return
        }
        // Publishing waits until every host is up so the first snapshot reaches all of them.
        publish()
    }

    /**
     * Host health only counts while advertising. A failed host stops advertising.
     */
    private fun observe(health: HostHealth) {
        // Health reports after stopping are ignored, so a host going down on purpose shows no
        // failure.
        if (!isAdvertising) return
        when (health) {
            HostHealth.healthy -> _failure.value = null
            is HostHealth.degraded -> _failure.value = health.error
            is HostHealth.failed -> {
                stopAdvertising()
                _failure.value = health.error
            }
        }
    }

    private fun report(error: Throwable) {
        _failure.value = when (error) {
            is SyncError -> error
            // Other errors are wrapped with their message, without the stack.
            else -> SyncError.listenerFailed(error.toString())
        }
    }

    /**
     * A scheduled start is timed against the wall clock, then waited out on the host's
     * monotonic clock.
     */
    private fun handle(command: CommandEnvelope, fromWatch: Boolean = false) {
        // A state request returns before the watch count and before the pending start is
        // cancelled, so asking for state never displaces a scheduled start.
        if (command.command == ControlCommand.requestState) {
            // A state request only gets the current snapshot.
            publish()
            return
        }
        // The flag is never reset, so only the first watch control per coordinator is recorded.
        if (fromWatch && !countedWatch) {
            countedWatch = true
            stats.record(StatEvent.watchControl)
        }
        // A control replaces whatever was waiting, rather than queueing behind it.
        scheduled?.cancel()
        scheduled = null
        // An action the relay took is not applied here.
        val action = command.command.action
        // A command with no action, or no relay set, counts as not relayed.
        val relayed = action?.let { relay?.invoke(it) } ?: false
        if (relayed) return
        val wait = if (ScheduledStart.isSchedulable(command.command)) {
            ScheduledStart.delay(command.startAt, clock.wallNow())
        } else {
            null
        }
        if (wait == null) {
            act(command)
            return
        }
        scheduled = scope.launch {
            // The wait is in seconds and the monotonic deadline is in whole milliseconds, with the
            // fraction cut off: 2.5 s becomes 2500 ms and 0.0015 s becomes 1 ms.
            clock.sleep(clock.now + (wait * 1000).toInt().toDuration(DurationUnit.MILLISECONDS))
            // This stops a start that was replaced, or ended by stopping advertising, from still
            // being applied once the sleep returns.
            if (!isActive) return@launch
            act(command)
        }
    }

    private fun act(command: CommandEnvelope) {
        // The start has run, so it is forgotten and a later control has nothing to cancel.
        scheduled = null
        applyRemote(command, mirror.currentGeneration)
    }

    /**
     * Sends the current state to every host without changing the timer.
     */
    public fun republish() {
        publish()
    }

    private fun publish() {
        val relayed = driven?.invoke()
        val snapshot = if (relayed != null) {
            mirror.retelling(relayed.first, relayed.second)
        } else {
            mirror.snapshot(session, preset())
        }
        // Each host publishes in its own coroutine, so a slow host does not hold up the others.
        hosts.forEach { host -> scope.launch { host.publish(snapshot) } }
    }
}
