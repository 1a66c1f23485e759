/*
 * Drives a HostCoordinator through a Device on virtual time. Commands are emitted straight into
 * the link's commands flow, and the outcome is read back from the link's advertised codes,
 * published snapshots and stop count, from the persisted (sharing, code) pairs and from the
 * session phase. runCurrent after each step runs every ready coroutine, so assertions see the
 * settled result without real waiting. The tests cover advertising, generation checks on commands,
 * delayed starts, failure reporting and replacing the pairing code.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.Device
import evvirel.archerytimer.VirtualClock
import evvirel.archerytimer.domain.ports.HostHealth
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.ControlCommand
import evvirel.archerytimer.domain.sync.PairingCode
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostCoordinatorTest {
    /**
     * The first runCurrent lets the coroutines the Device launched in backgroundScope start before
     * advertising; backgroundScope is cancelled when the test ends.
     */
    private fun TestScope.advertising(hosts: Int = 1): Device {
        val device = Device(backgroundScope, VirtualClock(testScheduler), hosts = hosts)
        runCurrent()
        device.coordinator.startAdvertising()
        runCurrent()
        return device
    }

    /**
     * startIn is an offset in seconds added to the device's wall time now; expected is the
     * generation the command claims to have seen.
     */
    private suspend fun TestScope.command(device: Device, command: ControlCommand, expected: ULong? = null, startIn: Double? = null) {
        val now = device.clock.wallNow()
        // Emits on the host side directly, skipping the controller and the SyncCoding round trip.
        device.link.commands.emit(CommandEnvelope(command = command, expectedGeneration = expected, startAt = startIn?.let { now + it }, sentAt = now))
        runCurrent()
    }

    @Test
    fun `advertising makes and keeps a code, starts every host and publishes the timer`() = runTest {
        val device = advertising(hosts = 2)
        val code = device.coordinator.pairingCode!!
        assertTrue(PairingCode.isValid(code))
        assertEquals(listOf(true to code), device.persisted)
        for (link in device.links) {
            assertEquals(listOf(code), link.advertised)
            assertEquals(TimerPhase.waiting, link.published.single().phase)
        }
    }

    @Test
    fun `a command from a host drives the session, unless it expects an older generation`() = runTest {
        val device = advertising()
        command(device, ControlCommand.start)
        assertEquals(TimerPhase.prep, device.session.phase)
        assertEquals(TimerPhase.prep, device.link.published.last().phase)

        // customSettings has 3 s of prep, so after 5 s the session is in shoot and has published a
        // newer generation, which makes seen stale.
        val seen = device.link.published.last().generation
        advanceTimeBy(5.seconds)
        // A pause that expects the stale generation is ignored, so the phase stays shoot.
        command(device, ControlCommand.pause, expected = seen)
        assertEquals(TimerPhase.shoot, device.session.phase)
        command(device, ControlCommand.pause, expected = device.link.published.last().generation)
        assertEquals(TimerPhase.paused, device.session.phase)
    }

    @Test
    fun `a start with a start instant waits for it, and a state request only publishes`() = runTest {
        val device = advertising()
        command(device, ControlCommand.start, startIn = 1.5)
        val published = device.link.published.size
        // requestState adds exactly one snapshot and leaves the pending start alone.
        command(device, ControlCommand.requestState)
        assertEquals(published + 1, device.link.published.size)
        // The start instant is 1.5 s after sending: at 1.4 s the session still waits, and at 1.6 s
        // it is in prep.
        advanceTimeBy(1.4.seconds)
        assertEquals(TimerPhase.waiting, device.session.phase)
        advanceTimeBy(0.2.seconds)
        assertEquals(TimerPhase.prep, device.session.phase)
    }

    @Test
    fun `a host that fails to start or reports failure stops advertising with its error`() = runTest {
        val device = Device(backgroundScope, VirtualClock(testScheduler))
        runCurrent()
        device.link.failToStart = IllegalStateException("port in use")
        device.coordinator.startAdvertising()
        runCurrent()
        val code = device.coordinator.pairingCode
        assertFalse(device.coordinator.isAdvertising)
        // The error carries the exception's toString, class name included.
        assertEquals(SyncError.listenerFailed("java.lang.IllegalStateException: port in use"), device.coordinator.failure)
        // The code is persisted as shared on start and as not shared on failure, with the same
        // code both times.
        assertEquals(listOf(true to code, false to code), device.persisted)

        device.link.failToStart = null
        device.coordinator.startAdvertising()
        runCurrent()
        // A degraded report records the error but keeps advertising; only a failed report stops
        // it.
        device.link.health.emit(HostHealth.degraded(SyncError.noRoute))
        runCurrent()
        assertTrue(device.coordinator.isAdvertising)
        assertEquals(SyncError.noRoute, device.coordinator.failure)
        device.link.health.emit(HostHealth.failed(SyncError.unreachable))
        runCurrent()
        assertFalse(device.coordinator.isAdvertising)
        assertEquals(SyncError.unreachable, device.coordinator.failure)
    }

    @Test
    fun `a new pairing code restarts the hosts under it`() = runTest {
        val device = advertising()
        val first = device.coordinator.pairingCode!!
        device.coordinator.regeneratePairingCode()
        runCurrent()
        val second = device.coordinator.pairingCode!!
        // The hosts are stopped once and advertise again under the new code, which is persisted as
        // shared.
        assertEquals(listOf(first, second), device.link.advertised)
        assertEquals(1, device.link.stops)
        assertEquals(true to second, device.persisted.last())
    }
}
