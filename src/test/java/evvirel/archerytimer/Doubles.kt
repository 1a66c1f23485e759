/*
 * Recording implementations of the domain ports, plus a Device that wires a settings store, timer
 * session, settings applier and host coordinator the way the app does, for tests on the coroutine
 * test scheduler. VirtualClock ties both monotonic and wall time to the scheduler's virtual time,
 * so advancing the scheduler moves both together. Ports, MemorySettings and Link record every call
 * for assertions. Link carries what a controller sends through a SyncCoding round trip into the
 * host-side flows, and carries published snapshots and probe replies back into inbound. A test
 * builds a Device in its TestScope's background scope and steps it with runCurrent and
 * advanceTimeBy.
 */
package evvirel.archerytimer

import evvirel.archerytimer.application.HostCoordinator
import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.application.TimerSession
import evvirel.archerytimer.application.usecases.ApplySettings
import evvirel.archerytimer.domain.ports.AudioPort
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.ControlTransport
import evvirel.archerytimer.domain.ports.HapticPort
import evvirel.archerytimer.domain.ports.HostHealth
import evvirel.archerytimer.domain.ports.IdlePort
import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.ports.SettingsRepository
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.ports.TimerHost
import evvirel.archerytimer.domain.ports.WallClock
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.session.HapticKind
import evvirel.archerytimer.domain.session.Sound
import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.SyncCoding
import evvirel.archerytimer.domain.sync.SyncMessage
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.TimerSnapshot
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.test.TestCoroutineScheduler

// Test doubles for the ports of domain/ports, and a device joined as the app joins it.

/** A ClockPort over the test scheduler's virtual time; [wallAhead] sets this device's wall clock apart. */
class VirtualClock(private val scheduler: TestCoroutineScheduler, private val wallAhead: Double = 0.0) : ClockPort {
    /** Time that passed while the app was suspended: both clocks moved and no coroutine ran. */
    private var suspended = Duration.ZERO

    /**
     * Adding the suspended offset shifts every mark at once, so time jumps forward without any
     * pending delay running.
     */
    override val now: ComparableTimeMark get() = scheduler.timeSource.markNow() + suspended

    /**
     * A target already passed gives a non-positive duration, and delay returns at once.
     */
    override suspend fun sleep(until: ComparableTimeMark) = delay(until - now)

    /**
     * Base 1_750_000_000 plus wallAhead plus the virtual and suspended time: at virtual 1500 ms
     * with no offset this is 1_750_000_001.5.
     */
    override fun wallNow() =
        WallTime(1_750_000_000.0 + wallAhead + (scheduler.currentTime.milliseconds + suspended).inWholeMilliseconds / 1000.0)

    /**
     * Moves now and wallNow forward together but runs no scheduled coroutine, unlike
     * advanceTimeBy.
     */
    fun suspendFor(duration: Duration) {
        suspended += duration
    }
}

/** A wall clock set by hand. */
class WallAt(var seconds: Double = 1_750_000_000.0) : WallClock {
    override fun wallNow() = WallTime(seconds)
}

/** Records what the session asks of the audio, haptic and idle ports. */
class Ports : AudioPort, HapticPort, IdlePort {
    val played = mutableListOf<Sound>()
    val prescheduled = mutableListOf<ScheduledSound>()
    val haptics = mutableListOf<HapticKind>()
    /**
     * Tracks begin and end; the checks below fail the test if they are not called in alternation.
     */
    var awake = false

    override fun play(sound: Sound) {
        played += sound
    }

    override fun preschedule(scheduled: List<ScheduledSound>) {
        prescheduled += scheduled
    }

    /**
     * Cancelling empties the recorded list, so prescheduled holds only sounds still pending.
     */
    override fun cancelScheduled() = prescheduled.clear()

    override fun fire(kind: HapticKind) {
        haptics += kind
    }

    override fun begin() {
        check(!awake) { "begin twice" }
        awake = true
    }

    override fun end() {
        check(awake) { "end without begin" }
        awake = false
    }
}

/**
 * saves counts every save call, so a test can tell whether a change was written.
 */
class MemorySettings(var stored: StoredSettings = StoredSettings()) : SettingsRepository {
    var saves = 0

    override fun load() = stored

    override fun save(settings: StoredSettings) {
        stored = settings
        saves++
    }
}

/** Settings on the custom preset: by default 3 s prep, 12 s shoot with a 5 s limit, 4 s rest, twice. */
fun customSettings(prep: Int = 3, shoot: Int = 12, limit: Int = 5, rest: Int = 4, repetitions: Int = 2) = StoredSettings(
    selectedPresetID = PresetCatalog.customID,
    editedPresets = mapOf(
        PresetCatalog.customID to PresetCatalog.custom.copy(
            prepTime = prep, shootTime = shoot, limitTime = limit, breakTime = rest, repetitions = repetitions,
        ),
    ),
)

/**
 * Each call makes a new random id, so two calls never describe the same peer.
 */
fun localPeer() =
    PeerDescriptor(Uuid.random(), "Line 1", PeerDescriptor.Kind.android, PeerDescriptor.Transport.localNetwork)

/**
 * One in-memory connection: the hosting side's [TimerHost] and the controller's [ControlTransport].
 * Every message crosses as SyncCoding bytes; a probe is answered with t1 and t2 from [hostClock].
 */
class Link(private val hostClock: WallClock) : TimerHost, ControlTransport {
    // The buffers let emit return at once while the coordinator is collecting, so a test step
    // cannot hang on a slow collector.
    override val commands = MutableSharedFlow<CommandEnvelope>(extraBufferCapacity = 64)
    override val configurations = MutableSharedFlow<TimerConfiguration>(extraBufferCapacity = 64)
    override val displays = MutableSharedFlow<LineAssignment>(extraBufferCapacity = 64)
    override val authenticationGivenUp = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val health = MutableSharedFlow<HostHealth>(extraBufferCapacity = 8)
    override val inbound = MutableSharedFlow<SyncMessage>(extraBufferCapacity = 64)

    val advertised = mutableListOf<String>()
    var stops = 0
    // When set, startAdvertising throws it before recording the code, so advertised holds only
    // successful starts.
    var failToStart: Exception? = null
    val published = mutableListOf<TimerSnapshot>()

    /** What the controller sent, in order. */
    val sent = mutableListOf<SyncMessage>()
    var connects = 0
    // connects is counted before this is thrown, so a refused attempt still counts and isConnected
    // then reports true.
    var refuseConnect: Exception? = null

    /** While true nothing crosses, as with a host gone quiet. */
    var muted = false

    override suspend fun startAdvertising(pairingCode: String) {
        failToStart?.let { throw it }
        advertised += pairingCode
    }

    override suspend fun stopAdvertising() {
        stops++
    }

    override suspend fun publish(snapshot: TimerSnapshot) {
        published += snapshot
        // The snapshot is recorded even when muted, but reaches inbound only through the coding
        // round trip and only when not muted.
        if (!muted) inbound.emit(wire(SyncMessage.snapshot(snapshot)))
    }

    // True after any connect call; disconnect does not lower the count.
    override suspend fun isConnected() = connects > 0

    override suspend fun connect(peer: PeerDescriptor) {
        connects++
        refuseConnect?.let { throw it }
    }

    override suspend fun disconnect() = Unit

    override suspend fun takeFailure(): SyncError? = null

    override suspend fun send(message: SyncMessage) {
        // Recorded before the mute check, so sent includes messages that never crossed.
        sent += message
        if (muted) return
        when (val crossed = wire(message)) {
            is SyncMessage.command -> commands.emit(crossed.envelope)
            is SyncMessage.configure -> configurations.emit(crossed.configuration)
            is SyncMessage.display -> displays.emit(crossed.assignment)
            is SyncMessage.probe -> inbound.emit(
                wire(SyncMessage.probeReply(crossed.probe.copy(t1 = hostClock.wallNow(), t2 = hostClock.wallNow()))),
            )
            else -> Unit
        }
    }

    // The command envelopes among the sent messages, in sending order.
    fun commandsSent() = sent.filterIsInstance<SyncMessage.command>().map { it.envelope }

    // If decode returns null the !! throws, failing the test on any message that does not
    // round-trip.
    private fun wire(message: SyncMessage) = SyncCoding.decode(SyncCoding.encode(message))!!
}

/** A timer device as the app joins it: settings, a session, and a coordinator sharing it over [links]. */
class Device(scope: CoroutineScope, val clock: ClockPort, settings: StoredSettings = customSettings(), hosts: Int = 1) {
    val ports = Ports()
    val store = SettingsStore(MemorySettings(settings), clock)
    val session = TimerSession(store.settings, clock, ports, ports, ports, scope)
    /**
     * Every link uses the device's own clock for probe replies, so a VirtualClock with wallAhead
     * shows up as a host clock offset.
     */
    val links = List(hosts) { Link(clock) }
    /**
     * The first link, for tests with a single host.
     */
    val link get() = links.first()
    /**
     * Each persist call appends its (sharing, code) pair, in order.
     */
    val persisted = mutableListOf<Pair<Boolean, String?>>()
    /**
     * The language hook does nothing and the current language is always "en".
     */
    private val applySettings = ApplySettings(store, session, clock, useLanguage = {}, currentLanguage = { "en" })
    /**
     * Received configurations go through ApplySettings and line assignments go to the session, so
     * both paths are wired as in the app.
     */
    val coordinator = HostCoordinator(
        session, links, clock, { store.activePreset.let { it.id to it.titleKey } }, scope,
        persist = { sharing, code -> persisted += sharing to code },
        configure = applySettings::receive,
        assign = session::assign,
    )
}
