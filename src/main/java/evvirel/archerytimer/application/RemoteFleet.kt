package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.ControlTransport
import evvirel.archerytimer.domain.ports.SilentStats
import evvirel.archerytimer.domain.ports.StatsPort
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.Countdown
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.stats.StatEvent
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.ScheduledStart
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.TimerSnapshot
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Several remote devices, driven together as one timer.
 *
 * Connects to each peer through its own [RemoteSession], fans one user action
 * out to every device, and re-exposes the state of the lead device.
 */
@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
class RemoteFleet(
    private val makeTransport: (PeerDescriptor, String) -> ControlTransport,
    private val clock: ClockPort,
    private val scope: CoroutineScope,
    private val configuration: () -> TimerConfiguration? = { null },
    private val makeAssignment: (Uuid, Boolean, Boolean, Int) -> LineAssignment =
        { _, _, _, _ -> LineAssignment.none(clock.wallNow()) },
    /**
     * The two-line changeover, kept here rather than on the peers.
     */
    private val changeover: LineChangeover = LineChangeover.none,
    /**
     * How long the devices may disagree before the fleet is reported out of sync.
     */
    private val settleTime: Duration = defaultSettleTime,
    /**
     * Where status changes are recorded.
     */
    private val stats: StatsPort = SilentStats(),
) {
    class Member(val peer: PeerDescriptor, val session: RemoteSession) {
        val id: Uuid get() = peer.id
    }

    private val _members = MutableStateFlow<List<Member>>(emptyList())
    /**
     * The connected devices, emitted when that set changes rather than on
     * every tick of any one of them.
     */
    val membersFlow: StateFlow<List<Member>> = _members.asStateFlow()

    /**
     * Called whenever a member's snapshot advances.
     */
    var onSnapshot: (() -> Unit)? = null

    val members: List<Member> get() = _members.value

    val isEmpty: Boolean get() = members.isEmpty()
    // Peers are matched by id, not by descriptor equality.
    fun isConnected(peer: PeerDescriptor): Boolean = members.any { it.id == peer.id }

    // ── Connecting ────────────────────────────────────────────────────────

    suspend fun connect(peer: PeerDescriptor, code: String) {
        if (isConnected(peer)) return  // idempotent
        val member = Member(peer, RemoteSession(makeTransport(peer, code), clock, scope))
        // Installed before connect so the first snapshot already re-checks agreement and
        // assignments.
        member.session.onSnapshot = {
            reassessAgreement()
            refreshAssignments()
            handOverIfTheLineIsDone()
            onSnapshot?.invoke()
        }
        // Added before connecting, so a second connect for the same peer returns early while this
        // one suspends.
        _members.value = members + member
        member.session.connect(peer)
        // Recorded only once the link is up.
        if (member.session.link == RemoteSession.Link.connected) stats.record(StatEvent.deviceControl)
        // A joining device takes the group's configuration.
        configuration()?.let { member.session.send(forTheLine(it)) }
        sendAssignments()
    }

    suspend fun disconnect(peer: PeerDescriptor) {
        val member = members.firstOrNull { it.id == peer.id } ?: return
        _members.value = members - member
        // Dropping the basis means a reconnect of this peer is sent a fresh assignment.
        basis.remove(member.id)
        member.session.disconnect()
        reassessAgreement()
        // The member count is part of every basis.
        sendAssignments()  // the member count changed, so every assignment may have
    }

    suspend fun disconnectAll() {
        val leaving = members
        // Out-of-sync state is reset with the members, so no stale flag or pending check outlives
        // the fleet.
        _members.value = emptyList()
        basis.clear()
        disagreement?.cancel()
        disagreement = null
        _isOutOfSync.value = false
        // The set is emptied first, so observers see it at once; the sessions
        // are then closed one after another.
        for (member in leaving) member.session.disconnect()
    }

    suspend fun retry(peer: PeerDescriptor) {
        members.firstOrNull { it.id == peer.id }?.session?.retry()
    }

    // ── Aggregated view of the fleet, read from the lead ──────────────────

    /**
     * The device whose state the fleet shows: the first one with a snapshot,
     * otherwise the first one.
     */
    val lead: RemoteSession?
        get() = members.firstOrNull { it.session.snapshot != null }?.session
            ?: members.firstOrNull()?.session

    // An empty fleet shows waiting.
    val phase: TimerPhase get() = lead?.phase ?: TimerPhase.waiting
    val actions: List<TimerAction> get() = lead?.actions ?: emptyList()
    val snapshot: TimerSnapshot? get() = lead?.snapshot
    val displayedSeconds: Int get() = lead?.displayedSeconds ?: 0
    val remaining: Duration? get() = lead?.remaining
    // With no lead the anchor is the current wall time.
    val tickAnchor: WallTime get() = lead?.tickAnchor ?: clock.wallNow()
    val restartSeconds: Int? get() = lead?.restartSeconds
    val isRunning: Boolean get() = this.phase.isCounting
    // The first member with a pending action speaks for the fleet.
    val pendingAction: TimerAction? get() = members.firstNotNullOfOrNull { it.session.pendingAction }

    /** The devices have disagreed for longer than the settle time. */
    private val _isOutOfSync = MutableStateFlow(false)
    /**
     * Observable so the view can react as soon as the fleet falls out of sync.
     */
    val isOutOfSyncFlow: StateFlow<Boolean> = _isOutOfSync.asStateFlow()
    val isOutOfSync: Boolean get() = _isOutOfSync.value

    private var disagreement: Job? = null

    /**
     * Whether the devices are in different phases, or their remainders lie
     * further apart than [outOfStepSkew].
     */
    private val devicesDisagree: Boolean
        get() {
            // Members without a snapshot are ignored, so no reporting device means no
            // disagreement.
            val phases = members.mapNotNull { it.session.snapshot?.phase }
            val first = phases.firstOrNull() ?: return false
            if (phases.any { it != first }) return true
            // Same phase but remainders 12.4, 11.9 and 12.1 give a skew of 0.5, under
            // outOfStepSkew, so they agree.
            return skew?.let { it > outOfStepSkew } ?: false
        }

    /**
     * Starts or cancels the check that the devices are out of step; a
     * disagreement is only reported once it has outlasted [settleTime].
     */
    private fun reassessAgreement() {
        // Agreement clears the flag at once; only falling out of sync waits for the settle time.
        if (!devicesDisagree) {
            disagreement?.cancel()
            disagreement = null
            _isOutOfSync.value = false
            return
        }
        // One pending check at a time: an already reported or already waiting disagreement is not
        // restarted, so the settle time runs from the first disagreeing snapshot.
        if (isOutOfSync || disagreement != null) return
        disagreement = scope.launch {
            clock.sleep(clock.now + settleTime)
            // Cancelled while waiting: the devices agreed again.
            if (!isActive) return@launch
            confirmDisagreement()
        }
    }

    private fun confirmDisagreement() {
        disagreement = null
        // Re-evaluated rather than set to true, since members may have agreed or left while the
        // check slept.
        _isOutOfSync.value = devicesDisagree
    }

    /** Whether any device's link has been lost. */
    val hasLostLink: Boolean get() = members.any { it.session.link == RemoteSession.Link.lost }

    /** At least one device is connected. */
    val hasConnected: Boolean get() = members.any { it.session.link == RemoteSession.Link.connected }

    /** The first failure reported by any device. */
    val failure: SyncError? get() = members.firstNotNullOfOrNull { it.session.failure }

    /** The device the failure came from, for attributing it in the UI. */
    val failingPeer: PeerDescriptor? get() = members.firstOrNull { it.session.failure != null }?.peer

    /** Clears the failure on every device at once. */
    fun clearFailures() { members.forEach { it.session.clearFailure() } }

    /**
     * The configuration as the peers should get it: on a schedule with halves,
     * auto-restart is turned off, since the changeover is handled here.
     */
    private fun forTheLine(configuration: TimerConfiguration): TimerConfiguration =
        if (changeover.hasHalves() && configuration.autoRestart) {
            // Only the copy sent to peers changes; the caller's configuration keeps auto-restart.
            configuration.copy(autoRestart = false)
        } else {
            configuration
        }

    /**
     * The phase seen at the previous snapshot, so the end of a line is acted
     * on only once.
     */
    private var lastPhase: TimerPhase? = null

    private fun handOverIfTheLineIsDone() {
        val phase = this.phase
        try {
            // Acts only on the transition into end: a later snapshot still in end finds lastPhase
            // already end and returns, so the line is handed over once.
            if (phase != TimerPhase.end || lastPhase == TimerPhase.end) return
            if (!changeover.owes()) return
            changeover.handOver()
            // Sent with aligning false and not through perform, so this restart never calls
            // changeover.startOver and the handover just made stands.
            send(TimerAction.restart, aligning = false)
        } finally {
            // Updated in finally so every early return still records the phase; otherwise a
            // snapshot that returned early would leave lastPhase stale and a later end could be
            // missed or repeated.
            lastPhase = phase
        }
    }

    // ── Driving the fleet ─────────────────────────────────────────────────

    fun perform(action: TimerAction) {
        // A fresh start begins the changeover again.
        if (action == TimerAction.start || action == TimerAction.restart) changeover.startOver()
        send(action, aligning = true)
    }

    private fun send(action: TimerAction, aligning: Boolean) {
        // Devices still counting are aligned before the start is sent.
        if (aligning && (action == TimerAction.start || action == TimerAction.restart)) {
            for (member in members) {
                if (member.session.snapshot?.phase?.isCounting == true) {
                    // Only devices still counting need aligning; idle ones start from the command
                    // alone.
                    member.session.alignForStart()
                }
            }
        }
        // A start carries the current configuration and assignments ahead of the command.
        if (action == TimerAction.start || action == TimerAction.restart) {
            // Configuration and assignments go out before the command, so each device starts with
            // them in place.
            configuration()?.let { forTheLine(it).let { applied -> members.forEach { m -> m.session.send(applied) } } }
            sendAssignments()
        }
        // Every member gets the same start instant and the same remainder.
        val scheduled = scheduledInstant(action)
        val remainder = sharedRemainder(action)
        // Computed once so every member gets the same start instant and remainder.
        for (member in members) member.session.perform(action, scheduled, remainder)
    }

    /**
     * The value every member adopts when pausing, or null to leave each to
     * compute its own. Only shared when there is more than one device.
     */
    private fun sharedRemainder(action: TimerAction): Double? {
        // A lone device computes its own remainder; with several, all take the lead's value so
        // they pause on the same number.
        if (action != TimerAction.pause || members.size <= 1) return null
        return lead?.remaining?.let { Countdown.seconds(it) }
    }

    /**
     * How far apart the devices' remainders are, in seconds; null with fewer
     * than two devices reporting one.
     */
    val skew: Double?
        get() {
            val remainders = members.mapNotNull { it.session.remaining?.let(Countdown::seconds) }
            if (remainders.size <= 1) return null
            return remainders.max() - remainders.min()
        }

    // Only a fleet whose clock offsets are all known to within 0.15 s counts as synchronised.
    val isClockSynchronised: Boolean get() = members.size > 1 &&
        members.all { member -> member.session.offsetUncertainty?.let { it <= ScheduledStart.maximumUncertainty } ?: false }

    /**
     * The wall instant the whole group should start on, or null to leave each
     * member to act on receipt.
     */
    private fun scheduledInstant(action: TimerAction): WallTime? {
        // Every check that fails returns null, and members then act on receipt instead of at a
        // shared instant.
        if (members.size <= 1) return null                       // nothing to agree with
        val command = RemoteSession.command(action) ?: return null
        if (!ScheduledStart.isSchedulable(command)) return null
        if (!isClockSynchronised) return null
        return ScheduledStart.target(clock.wallNow())
    }

    fun configure(configuration: TimerConfiguration) {
        val applied = forTheLine(configuration)
        members.forEach { it.session.send(applied) }
        sendAssignments()
    }

    // ── Who comes to which line ───────────────────────────────────────────

    /**
     * What each member's last assignment was based on, so assignments are
     * resent only when that changes.
     */
    private val basis: MutableMap<Uuid, String> = mutableMapOf()

    /** Sends every member its line assignment and records what it was based on. */
    fun sendAssignments() {
        for (member in members) {
            // Recorded before sending so refreshAssignments does not resend the same assignment.
            basis[member.id] = basis(member)
            member.session.send(assignment(member))
        }
    }

    private fun assignment(member: Member): LineAssignment {
        // Until the member reports a snapshot it gets an empty assignment.
        val model = member.session.snapshot ?: return LineAssignment.none(clock.wallNow())
        return makeAssignment(
            member.peer.id,
            model.isAlternate,
            PresetCatalog.usesLineGroups(model.presetID),
            members.size,
        )
    }

    private fun basis(member: Member): String {
        // Without a snapshot the basis is "-", so the first snapshot changes it and
        // refreshAssignments sends a real assignment.
        val model = member.session.snapshot ?: return "-"
        // Only what changes an assignment: the preset, whether it is the
        // alternate, and how many devices there are.
        return listOf(model.presetID, model.isAlternate.toString(), members.size.toString())
            .joinToString("|")
    }

    /**
     * Resends assignments only to members whose basis has changed since they
     * were last sent one.
     */
    private fun refreshAssignments() {
        for (member in members) {
            val basis = basis(member)
            if (this.basis[member.id] == basis) continue
            this.basis[member.id] = basis
            member.session.send(assignment(member))
        }
    }

    /** Drive the primary action on every member at once. */
    fun primaryAction() {
        // The primary action is taken from the lead's actions, then sent to every member.
        actions.firstOrNull { it.isPrimary }?.let(::perform)
    }

    companion object {
        /**
         * How long devices may disagree before the fleet is reported out of
         * sync, by default.
         */
        val defaultSettleTime: Duration = 2.seconds

        /**
         * The skew, in seconds, beyond which the devices count as out of step.
         */
        const val outOfStepSkew: Double = 1.0
    }
}
