/*
 * Checks that RemoteSession follows a host over a Link. It asks for state on connecting, estimates
 * the host's clock offset, keeps only newer snapshots of a run, tags commands with the generation
 * seen and expires a pending action. It also checks that silence marks the link lost and
 * reconnects, that a refused connection reports its error and that disconnecting clears state. The
 * connected helper starts an advertising host device, then connects a remote that shares the
 * host's link but has its own unshifted clock.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.Device
import evvirel.archerytimer.Link
import evvirel.archerytimer.VirtualClock
import evvirel.archerytimer.localPeer
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.ControlCommand
import evvirel.archerytimer.domain.sync.SyncMessage
import evvirel.archerytimer.domain.sync.TimerSnapshot
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RemoteSessionTest {
    private val peer = localPeer()

    /** A hosting device whose wall clock runs [hostAhead] seconds ahead, and a remote connected to it. */
    private suspend fun TestScope.connected(hostAhead: Double = 0.0): Pair<Device, RemoteSession> {
        // wallAhead shifts only the host's wall clock, so the remote must measure the offset to
        // show the host's countdown correctly.
        val host = Device(backgroundScope, VirtualClock(testScheduler, wallAhead = hostAhead))
        runCurrent()
        host.coordinator.startAdvertising()
        runCurrent()
        val remote = RemoteSession(host.link, VirtualClock(testScheduler), backgroundScope)
        remote.connect(peer)
        runCurrent()
        return host to remote
    }

    @Test
    fun `a remote asks for the state on connecting and follows the host's countdown across clocks`() = runTest {
        val (host, remote) = connected(hostAhead = 10.0)
        // The first command the remote sends after connecting is requestState.
        assertEquals(ControlCommand.requestState, host.link.commandsSent().first().command)
        assertEquals(RemoteSession.Link.connected, remote.link)
        assertEquals(TimerPhase.waiting, remote.phase)

        remote.perform(TimerAction.start)
        advanceTimeBy(5.seconds)
        // After 5 s of exchanges, the estimated offset matches the 10 s shift to within a
        // microsecond.
        assertEquals(10.0, remote.clockOffset, 1e-6)
        assertEquals(TimerPhase.shoot, remote.phase)
        // Remaining time agrees with the host to within 1 ms, even though the two wall clocks
        // differ by 10 s.
        assertEquals(host.session.remaining.inWholeMilliseconds.toDouble(), remote.remaining!!.inWholeMilliseconds.toDouble(), 1.0)
        assertEquals(host.session.displayedSeconds, remote.displayedSeconds)
    }

    @Test
    fun `newer snapshots of a run are taken, older ones ignored, and commands carry the generation seen`() = runTest {
        val clock = VirtualClock(testScheduler)
        // A bare Link with no device behind it, so snapshots are injected directly through
        // link.inbound.
        val link = Link(clock)
        val remote = RemoteSession(link, clock, backgroundScope)
        remote.connect(peer)
        val run = Uuid.random()
        suspend fun receive(generation: ULong, hostSession: Uuid = run) {
            // Only the generation and the host session vary. The snapshot offers pause as its sole
            // action.
            val snapshot = TimerSnapshot(generation, TimerPhase.shoot, "6", "", 0, 1, false, listOf(TimerAction.pause), 30.0, hostSession, clock.wallNow())
            link.inbound.emit(SyncMessage.snapshot(snapshot))
            runCurrent()
        }
        receive(5u)
        // Generation 4 after 5 in the same host session is older and is ignored.
        receive(4u)
        assertEquals(5uL, remote.snapshot!!.generation)
        // A snapshot from a different host session is taken despite its lower generation, because
        // ordering holds only within one run.
        receive(2u, hostSession = Uuid.random())
        assertEquals(2uL, remote.snapshot!!.generation)

        remote.perform(TimerAction.pause)
        remote.perform(TimerAction.start)
        runCurrent()
        val (pause, start) = link.commandsSent().takeLast(2)
        // Pause is sent with the generation last seen (2). Start is sent without one.
        assertEquals(2uL, pause.expectedGeneration)
        assertNull(start.expectedGeneration)
        // Start stays pending until the 3.1 s below have passed, then it is cleared.
        assertEquals(TimerAction.start, remote.pendingAction)
        advanceTimeBy(3.1.seconds)
        assertNull(remote.pendingAction)
    }

    @Test
    fun `silence past the timeout marks the link lost, and a local-network peer is reconnected`() = runTest {
        val (host, remote) = connected()
        // A muted host link stops answering, so the remote hears nothing.
        host.link.muted = true
        advanceTimeBy(14.seconds)
        assertEquals(RemoteSession.Link.lost, remote.link)
        assertEquals(SyncError.silent, remote.failure)
        // The connect count reaches 2, so the remote has already tried once to reconnect during
        // the silence.
        assertEquals(2, host.link.connects)

        host.link.muted = false
        // Within 5 s of unmuting, the link is connected again and the earlier failure is cleared.
        advanceTimeBy(5.seconds)
        assertEquals(RemoteSession.Link.connected, remote.link)
        assertNull(remote.failure)
    }

    @Test
    fun `a refused connection shows its error, and disconnect leaves nothing behind`() = runTest {
        val (host, remote) = connected()
        // Disconnecting returns the link to idle and drops both the snapshot and the peer.
        remote.disconnect()
        assertEquals(RemoteSession.Link.idle, remote.link)
        assertNull(remote.snapshot)
        assertNull(remote.peer)

        host.link.refuseConnect = SyncError.handshakeFailed("busy")
        remote.connect(peer)
        // The refusal is reported by the time connect returns, with no time advanced, as a lost
        // link that carries the same error.
        assertEquals(RemoteSession.Link.lost, remote.link)
        assertEquals(SyncError.handshakeFailed("busy"), remote.failure)
    }
}
