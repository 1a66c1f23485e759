/*
 * Runs one in-process demo: a settings store set to a short custom preset feeds a TimerSession, a
 * HostCoordinator shares that session over a MemoryLink, and a RemoteSession on the other end of
 * the same link presses start. Commands travel from the remote through MemoryLink.send into the
 * host's commands flow. Snapshots travel back through publish into inbound, and each crossing is
 * an encode and decode round trip. The main loop polls both sides every 20 ms and prints only
 * changes, until the host session has finished and the remote shows the end phase. Every coroutine
 * lives in the runBlocking scope, so its children are cancelled at the end to let main return.
 */
package evvirel.archerytimer.example

import evvirel.archerytimer.application.HostCoordinator
import evvirel.archerytimer.application.RemoteSession
import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.application.TimerSession
import evvirel.archerytimer.domain.ports.AudioPort
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.ControlTransport
import evvirel.archerytimer.domain.ports.HapticPort
import evvirel.archerytimer.domain.ports.IdlePort
import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.ports.SettingsRepository
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.ports.TimerHost
import evvirel.archerytimer.domain.ports.WallClock
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.Activity
import evvirel.archerytimer.domain.session.HapticKind
import evvirel.archerytimer.domain.session.Sound
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.SyncCoding
import evvirel.archerytimer.domain.sync.SyncMessage
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.TimerSnapshot
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.ComparableTimeMark
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking

/**
 * One short run of the library, doing the app's part and no more; the ports here are only for
 * this example. A device shares its timer over an in-memory link, a remote connected to it
 * presses start, and both print what they show until the session has finished.
 * Everything runs on the main thread, as in the app. Run it with `mvn -B -q test-compile exec:java`.
 */
fun main() = runBlocking {
    val clock = SystemClock()
    val ports = PrintingPorts()
    val store = SettingsStore(MemorySettings(), clock)
    // Gives the custom preset 3 s prep, 5 s shoot, a 2 s limit, 3 s break and 2 repetitions, so
    // the whole run lasts seconds.
    store.edit(PresetCatalog.custom.copy(prepTime = 3, shootTime = 5, limitTime = 2, breakTime = 3, repetitions = 2))
    // store.settings is read when the session is built on the next line, so the edit and the
    // selection must come first.
    store.select(PresetCatalog.customID)

    // One PrintingPorts object serves as all three output ports, so sound, haptics and screen
    // lines interleave in the order they happen.
    val session = TimerSession(store.settings, clock, ports, ports, ports, this)
    val link = MemoryLink(clock)
    // The lambda is asked for the active preset's id and titleKey each time it is called, so it
    // follows any later selection in the store.
    val host = HostCoordinator(session, listOf(link), clock, { store.activePreset.let { it.id to it.titleKey } }, this)
    // MemoryLink.startAdvertising only prints the pairing code; nothing else waits on it.
    host.startAdvertising()
    val remote = RemoteSession(link, clock, this)
    // Sets the link's connected flag, so from here on toRemote delivers snapshots; anything
    // published before this is dropped.
    remote.connect(PeerDescriptor(Uuid.random(), "Line 1", PeerDescriptor.Kind.unknown, PeerDescriptor.Transport.localNetwork))
    // Gives the coroutines launched by the coordinator and the remote time to run before the start
    // press.
    delay(200)
    println("remote presses start")
    remote.perform(TimerAction.start)

    // Both start empty, so the first state of each side is always printed.
    var shown = ""
    var mirrored = ""
    do {
        delay(20)
        val onHost = "${session.phase} ${session.displayedSeconds}"
        if (onHost != shown) println("host   shows    $onHost".also { shown = onHost })
        val onRemote = "${remote.phase} ${remote.displayedSeconds}"
        if (onRemote != mirrored) println("remote mirrors $onRemote".also { mirrored = onRemote })
    } while (session.state.activity != Activity.finished || remote.phase != TimerPhase.end)
    println("the session has finished")
    // runBlocking waits for its children, and the coordinator and remote keep coroutines running,
    // so without this main would never return.
    coroutineContext.cancelChildren()
}

/** The system's monotonic and wall clocks. */
private class SystemClock : ClockPort {
    /**
     * A fresh monotonic mark on every read, so now moves forward between calls.
     */
    override val now: ComparableTimeMark get() = TimeSource.Monotonic.markNow()

    /**
     * A deadline already past gives a non-positive duration, and delay then returns at once.
     */
    override suspend fun sleep(until: ComparableTimeMark) = delay(until - now)

    /**
     * Seconds since the Unix epoch as a Double, to millisecond precision.
     */
    override fun wallNow() = WallTime(System.currentTimeMillis() / 1000.0)
}

/** Sound, haptics and the screen, printed instead of done. */
private class PrintingPorts : AudioPort, HapticPort, IdlePort {
    override fun play(sound: Sound) = println("    sound  $sound")

    override fun preschedule(scheduled: List<ScheduledSound>) = println("    sounds scheduled $scheduled")

    /**
     * Nothing is really scheduled here, so there is nothing to cancel.
     */
    override fun cancelScheduled() = Unit

    override fun fire(kind: HapticKind) = println("    haptic $kind")

    override fun begin() = println("    screen kept awake")

    override fun end() = println("    screen may sleep")
}

/**
 * Keeps the last saved settings in memory only; load starts from the defaults of StoredSettings()
 * until the first save.
 */
private class MemorySettings : SettingsRepository {
    private var stored = StoredSettings()

    override fun load() = stored

    override fun save(settings: StoredSettings) {
        stored = settings
    }
}

/**
 * The two ends of one connection: the host's [TimerHost] and the remote's [ControlTransport].
 * Every message crosses as SyncCoding bytes, and a probe is answered with the host's t1 and t2.
 */
private class MemoryLink(private val hostClock: WallClock) : TimerHost, ControlTransport {
    /**
     * The buffers let emit return without waiting for slow collectors; authenticationGivenUp has
     * none, and this link never emits on it.
     */
    override val commands = MutableSharedFlow<CommandEnvelope>(extraBufferCapacity = 16)
    override val configurations = MutableSharedFlow<TimerConfiguration>(extraBufferCapacity = 16)
    override val authenticationGivenUp = MutableSharedFlow<Unit>()
    override val inbound = MutableSharedFlow<SyncMessage>(extraBufferCapacity = 16)
    /**
     * Gates toRemote: until connect sets it, snapshots and probe replies are dropped.
     */
    private var connected = false

    override suspend fun startAdvertising(pairingCode: String) = println("host advertises under code $pairingCode")

    override suspend fun stopAdvertising() = Unit

    /**
     * Goes through toRemote, so a snapshot reaches the remote only while connected.
     */
    override suspend fun publish(snapshot: TimerSnapshot) = toRemote(SyncMessage.snapshot(snapshot))

    override suspend fun isConnected() = connected

    override suspend fun connect(peer: PeerDescriptor) {
        connected = true
    }

    override suspend fun disconnect() {
        connected = false
    }

    override suspend fun takeFailure(): SyncError? = null

    override suspend fun send(message: SyncMessage) {
        // The message first makes the full SyncCoding round trip, so the host side only ever sees
        // what survives encoding.
        when (val crossed = cross(message)) {
            is SyncMessage.command -> commands.emit(crossed.envelope)
            is SyncMessage.configure -> configurations.emit(crossed.configuration)
            is SyncMessage.probe ->
                toRemote(SyncMessage.probeReply(crossed.probe.copy(t1 = hostClock.wallNow(), t2 = hostClock.wallNow())))
            else -> Unit
        }
    }

    private suspend fun toRemote(message: SyncMessage) {
        if (connected) inbound.emit(cross(message))
    }

    /**
     * If decode returns null the !! throws, so a message that does not survive coding stops the
     * run.
     */
    private fun cross(message: SyncMessage) = SyncCoding.decode(SyncCoding.encode(message))!!
}
