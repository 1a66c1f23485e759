/*
 * Runs TimerSession on a virtual clock against a Ports fake that records sounds played, haptics,
 * the keep-awake flag and sounds prescheduled for the background. The cases trace the phase
 * sequence and its cues through two repetitions, then cover pause and resume, skip and reset,
 * moving on a turn of the alternate preset, auto-restart and catching up after time passed in the
 * background. They also cover settings changed mid-round, where sounds change at once and timing
 * only after the round ends, and line labels in competition.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.Ports
import evvirel.archerytimer.VirtualClock
import evvirel.archerytimer.customSettings
import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.Activity
import evvirel.archerytimer.domain.session.HapticKind
import evvirel.archerytimer.domain.session.Sound
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.LineLabel
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TimerSessionTest {
    /**
     * One recorder per test instance, shared by every session the helper builds in that case.
     */
    private val ports = Ports()

    private fun TestScope.session(settings: StoredSettings = customSettings(), clock: VirtualClock = VirtualClock(testScheduler)) =
        TimerSession(settings, clock, ports, ports, ports, backgroundScope)

    private fun voices(vararg seconds: Int) = seconds.map { Sound.voice(it) }

    @Test
    fun `a session counts prep, shoot, limit and rest through its repetitions to finished`() = runTest {
        val session = session()
        val phases = mutableListOf<TimerPhase>()
        // Records each phase once, skipping publishes that leave the phase unchanged.
        session.onPublish = { if (phases.lastOrNull() != session.phase) phases += session.phase }
        session.start()
        assertTrue(ports.awake)
        advanceTimeBy(40.seconds)

        val end = voices(10, 5, 4, 3, 2, 1)
        val (alert, alarm) = Sound.alert to Sound.alarm
        // Prep and rest count down with voices and no bip. Each new segment opens with an alert.
        // The limit entry adds no sound inside the shoot's 10, 5, 4, 3, 2, 1, and the end plays
        // the alarm.
        assertEquals(
            listOf(alert) + voices(2, 1) + alert + end + alert + voices(3, 2, 1) + alert + end + alarm,
            ports.played,
        )
        val (prep, shoot, limit) = Triple(TimerPhase.prep, TimerPhase.shoot, TimerPhase.limit)
        // The second repetition goes straight from rest to shoot, with no second prep.
        assertEquals(listOf(prep, shoot, limit, TimerPhase.rest, shoot, limit, TimerPhase.end), phases)
        assertEquals(listOf(HapticKind.heavy), ports.haptics)
        // Keep-awake is released when the run ends.
        assertFalse(ports.awake)
        // At the end, only restart and close are offered.
        assertEquals(listOf(TimerAction.restart, TimerAction.close), session.actions)
    }

    @Test
    fun `pause keeps the remaining time and resume counts on from it`() = runTest {
        val session = session()
        session.start()
        advanceTimeBy(6.seconds) // the shoot began at 3.5 s
        session.pause()
        assertEquals(9.5.seconds, session.remaining)
        // Pausing releases keep-awake, and no cue plays while paused.
        assertFalse(ports.awake)
        val heard = ports.played.size
        advanceTimeBy(60.seconds)
        assertEquals(heard, ports.played.size)
        assertEquals(TimerPhase.paused, session.phase)

        session.resume()
        advanceTimeBy(4.6.seconds)
        // After resuming, the shoot counts on from 9.5 s: 9.5 − 4.6 = 4.9 s, which is inside the
        // limit.
        assertEquals(4.9.seconds, session.remaining)
        assertEquals(TimerPhase.limit, session.phase)
        assertEquals(listOf(HapticKind.heavy, HapticKind.light, HapticKind.light), ports.haptics)
    }

    @Test
    fun `skip ends the segment at once and reset goes back to waiting`() = runTest {
        val session = session()
        session.start()
        session.skip()
        assertEquals(TimerPhase.shoot, session.phase)
        // Skipping from prep starts the shoot at its full 12 s. Only the two opening alerts have
        // played.
        assertEquals(12.seconds, session.remaining)
        assertEquals(listOf(Sound.alert, Sound.alert), ports.played)

        advanceTimeBy(20.seconds)
        session.reset()
        assertEquals(TimerPhase.waiting, session.phase)
        // Reset also returns the repetition counter to 0 and leaves only start available.
        assertEquals(0, session.state.iteration)
        assertFalse(ports.awake)
        assertEquals(listOf(TimerAction.start), session.actions)
    }

    @Test
    fun `next on the alternate preset moves a paused turn on to the next one`() = runTest {
        val session = session(StoredSettings(selectedPresetID = PresetCatalog.alternateID))
        session.start()
        advanceTimeBy(2.seconds)
        session.pause()
        // Only the alternate preset offers next while paused.
        assertEquals(listOf(TimerAction.resume, TimerAction.reset, TimerAction.next), session.actions)
        session.nextAlternate()
        // Next moves on to turn 1 and starts its shoot with the full 20 s.
        assertEquals(1, session.state.iteration)
        assertEquals(TimerPhase.shoot, session.phase)
        assertEquals(20.seconds, session.remaining)
    }

    @Test
    fun `auto-restart waits its delay at the end, then begins again`() = runTest {
        val session = session(customSettings(prep = 2, shoot = 3, limit = 0, repetitions = 1).copy(autoRestart = true, autoRestartDelay = 5))
        session.start()
        advanceTimeBy(8.seconds) // finished at 6 s, restarts at 11 s
        assertEquals(TimerPhase.end, session.phase)
        // At 8 s, 3 s of the 5 s delay remain, and keep-awake stays on while the restart is
        // awaited.
        assertEquals(3, session.restartSeconds)
        assertTrue(ports.awake)
        assertEquals(Sound.alarm, ports.played.last())

        advanceTimeBy(3.5.seconds)
        assertEquals(TimerPhase.prep, session.phase)
        // The new round began at 11 s, so 0.5 s later 1.5 s of the 2 s prep remain. Its opening
        // alert has played.
        assertEquals(1.5.seconds, session.remaining)
        assertEquals(Sound.alert, ports.played.last())
    }

    @Test
    fun `coming back after the deadline passed in the background catches up`() = runTest {
        val clock = VirtualClock(testScheduler)
        val session = session(clock = clock)
        session.start()
        advanceTimeBy(1.5.seconds)
        session.leavingForeground()
        // Going to the background preschedules the next cue relative to now: voice 1 is 0.5 s
        // away.
        assertEquals(listOf(ScheduledSound(Sound.voice(1), 0.5)), ports.prescheduled)

        clock.suspendFor(10.seconds) // the prep ended at 3 s; 8.5 s into the 12 s shoot
        // Coming back cancels the prescheduled sounds and jumps the state to where the clock now
        // is, instead of replaying missed segments.
        session.returnedToForeground()
        assertEquals(emptyList<ScheduledSound>(), ports.prescheduled)
        assertEquals(TimerPhase.limit, session.phase)
        assertEquals(3.5.seconds, session.remaining)
    }

    @Test
    fun `settings changed mid-round change the sounds at once and the timing once the round ends`() = runTest {
        val session = session()
        session.start()
        advanceTimeBy(5.seconds)
        session.reconfigure(customSettings(shoot = 20).copy(voiceCountdownEnabled = false))
        // The shoot time stays at 12 during the running round.
        assertEquals(12, session.config.shootTime)
        advanceTimeBy(1.seconds)
        // Turning off the voice countdown applies at once, so the next mark is a bip.
        assertEquals(Sound.bip, ports.played.last())

        advanceTimeBy(40.seconds)
        assertEquals(TimerPhase.end, session.phase)
        assertEquals(20, session.config.shootTime)
    }

    @Test
    fun `settings changed and changed back mid-round keep the timing once the round ends`() = runTest {
        val session = session()
        session.start()
        advanceTimeBy(5.seconds)
        // Changing settings and changing them back leaves no timing change pending for the end of
        // the round.
        session.reconfigure(customSettings(shoot = 20))
        session.reconfigure(customSettings())
        advanceTimeBy(40.seconds)
        assertEquals(TimerPhase.end, session.phase)
        assertEquals(12, session.config.shootTime)
    }

    @Test
    fun `in competition the side standing by is marked and its countdown silenced`() = runTest {
        val clock = VirtualClock(testScheduler)
        val settings = StoredSettings(selectedPresetID = PresetCatalog.alternateID)
        val session = session(settings, clock)
        session.assign(LineAssignment(role = LineLabel.b, starter = LineLabel.a, sentAt = clock.wallNow()))
        // Outside competition mode, a line assignment shows no label.
        assertEquals(null, session.lineLabel)

        session.reconfigure(settings.copy(competitionMode = true))
        assertEquals(LineLabel.b, session.lineLabel)
        // The session is labelled B, but A starts, so B is not up next.
        assertFalse(session.isUpNext)
        session.start()
        assertTrue(session.standsBy)
        advanceTimeBy(19.9.seconds)
        // While B stands by, only the opening alert plays and its countdown stays silent.
        assertEquals(listOf(Sound.alert), ports.played)

        advanceTimeBy(11.seconds) // B's turn from 20.5 s
        assertFalse(session.standsBy)
        // Once B's turn begins, its voice countdown is heard again.
        assertEquals(Sound.voice(10), ports.played.last())
    }
}
