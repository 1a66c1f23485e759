/*
 * Checks that RemoteFleet drives two in-process devices as one timer: a start carries the
 * configuration, the line assignment and a single start instant, a pause carries the lead device's
 * remaining time, divergence is flagged as out of sync, and an owed changeover hands the line over
 * and runs again. The fleet helper builds both devices on one virtual clock, has them advertise
 * and connects the fleet to each with its pairing code before any action is performed. The shared
 * LineControl supplies assignments and drives the changeover.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.Device
import evvirel.archerytimer.VirtualClock
import evvirel.archerytimer.WallAt
import evvirel.archerytimer.customSettings
import evvirel.archerytimer.localPeer
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.TimerConfiguration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RemoteFleetTest {
    /**
     * JUnit Jupiter creates a new test instance for each method, so this line state starts fresh
     * in every case. It must be set up (chooseGroup) before the fleet is built, because the fleet
     * reads assignments through lines::assignment.
     */
    private val lines = LineControl(WallAt())

    private data class Fleet(val fleet: RemoteFleet, val devices: List<Device>)

    /** Two advertising devices and a fleet connected to both, its clocks settled by the first probes. */
    private suspend fun TestScope.fleet(configuration: TimerConfiguration? = null, changeover: LineChangeover = LineChangeover.none): Fleet {
        // One virtual clock for both devices, so their wall times agree and only the fleet's
        // synchronisation is under test.
        val clock = VirtualClock(testScheduler)
        val devices = List(2) { Device(backgroundScope, clock, customSettings(prep = 1, shoot = 2, limit = 0, repetitions = 1)) }
        // Runs the devices' setup in the background scope before advertising is started.
        runCurrent()
        devices.forEach { it.coordinator.startAdvertising() }
        runCurrent()
        // Each device is keyed by a fresh local peer id. The selector ignores the device and calls
        // localPeer() once per device.
        val peers = devices.associateBy { localPeer() }
        // The link factory returns the device link registered for the peer. The configuration
        // supplier always returns the fixed value given, which is null by default.
        val fleet = RemoteFleet(
            { peer, _ -> peers.getValue(peer).link }, clock, backgroundScope, { configuration },
            lines::assignment, changeover,
        )
        // Advertising must already have produced a pairing code, or the !! throws.
        peers.forEach { (peer, device) -> fleet.connect(peer, device.coordinator.pairingCode!!) }
        advanceTimeBy(3.seconds)
        return Fleet(fleet, devices)
    }

    @Test
    fun `a start reaches every device with the configuration, the assignments and one start instant`() = runTest {
        lines.chooseGroup(LineLabel.ab)
        val preset = PresetCatalog.custom.copy(prepTime = 5)
        // The configured prep of 5 s overrides the devices' own prep of 1 s, which the loop below
        // confirms.
        val (fleet, devices) = fleet(TimerConfiguration(preset, false, true, true, sentAt = VirtualClock(testScheduler).wallNow()))
        assertTrue(fleet.isClockSynchronised)
        fleet.perform(TimerAction.start)
        runCurrent()
        // The start is the last command each link sent.
        val starts = devices.map { it.link.commandsSent().last() }
        assertNotNull(starts[0].startAt)
        // Both devices get the same absolute start instant, not a relative delay, so they begin
        // together.
        assertEquals(starts[0].startAt, starts[1].startAt)
        for (device in devices) {
            assertEquals(5, device.session.config.prepTime)
            assertEquals(LineLabel.ab, device.session.assignment.role)
        }
        // The start instant lies between 0.9 s and 1.1 s after perform. Before it both devices
        // still wait, and after it both are in prep.
        advanceTimeBy(0.9.seconds)
        assertEquals(listOf(TimerPhase.waiting, TimerPhase.waiting), devices.map { it.session.phase })
        advanceTimeBy(0.2.seconds)
        assertEquals(listOf(TimerPhase.prep, TimerPhase.prep), devices.map { it.session.phase })
        // The fleet's phase follows the devices once they agree.
        assertEquals(TimerPhase.prep, fleet.phase)
    }

    @Test
    fun `a pause shares the lead's remainder, and disagreement past the settle time is out of sync`() = runTest {
        val (fleet, devices) = fleet()
        fleet.perform(TimerAction.start)
        // With prep 1 s and shoot 2 s, 1.6 s is into the shoot when the pause is sent.
        advanceTimeBy(1.6.seconds)
        fleet.perform(TimerAction.pause)
        runCurrent()
        // Each pause command carries a remaining time, and both links get the same value.
        val shared = devices.map { it.link.commandsSent().last().remaining }
        assertNotNull(shared[0])
        assertEquals(shared[0], shared[1])
        assertEquals(listOf(TimerPhase.paused, TimerPhase.paused), devices.map { it.session.phase })

        // Resuming only one device locally makes the two disagree.
        devices[1].session.resume()
        advanceTimeBy(1.seconds)
        // One second of disagreement is still within the settle time. By 2.5 s it is past it, so
        // the threshold lies between the two.
        assertFalse(fleet.isOutOfSync)
        advanceTimeBy(1.5.seconds)
        assertTrue(fleet.isOutOfSync)
    }

    @Test
    fun `with a changeover owed, reaching the end hands the line over and starts again`() = runTest {
        lines.chooseGroup(LineLabel.ab)
        // All four changeover hooks go to the shared LineControl. A changeover is always allowed,
        // and it is owed whenever the line control says so.
        val changeover = LineChangeover({ true }, { lines.owesChangeover }, lines::changeOver, lines::startOver)
        val configuration = TimerConfiguration(PresetCatalog.custom.copy(prepTime = 1, shootTime = 2, limitTime = 0), true, true, true, sentAt = VirtualClock(testScheduler).wallNow())
        val (fleet, devices) = fleet(configuration, changeover)
        fleet.perform(TimerAction.start)
        advanceTimeBy(6.5.seconds) // the first line ends at 5 s, the second starts at 6 s
        assertTrue(lines.hasChangedOver)
        for (device in devices) {
            // After the handover, auto-restart is switched off on every device, so the second line
            // runs only once.
            assertFalse(device.session.config.autoRestart)
            assertEquals(LineLabel.cd, device.session.assignment.role)
            assertEquals(TimerPhase.prep, device.session.phase)
        }
        // The second line runs to its end and the fleet stays there instead of restarting.
        advanceTimeBy(10.seconds)
        assertEquals(TimerPhase.end, fleet.phase)
    }
}
