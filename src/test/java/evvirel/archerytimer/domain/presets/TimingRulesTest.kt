/*
 * Checks the timing rules that turn presets into sessions. Clamp keeps every field in range, with
 * special cases for hold drills and the alternate preset. Pyramid builds turn times and looks them
 * up safely. sessionConfig derives what a session runs. CuePlan lists countdown marks and maps
 * them to sounds, and Countdown derives the displayed seconds, progress and tick anchor from the
 * remaining time.
 */
package evvirel.archerytimer.domain.presets

import evvirel.archerytimer.domain.session.Countdown
import evvirel.archerytimer.domain.session.Cue
import evvirel.archerytimer.domain.session.CuePlan
import evvirel.archerytimer.domain.session.ScheduledCue
import evvirel.archerytimer.domain.session.Segment
import evvirel.archerytimer.domain.session.Sound
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TimingRulesTest {
    @Test
    fun `clamping keeps every field in range and the limit within the shoot`() {
        // Each field is out of range: prep is negative, shoot and limit exceed 3600, break is one
        // over 600 and there are no repetitions.
        val wild = PresetCatalog.custom.copy(prepTime = -5, shootTime = 5000, limitTime = 4000, breakTime = 601, repetitions = 0)
        assertEquals(
            PresetCatalog.custom.copy(prepTime = 0, shootTime = 3600, limitTime = 3600, breakTime = 600, repetitions = 1),
            Clamp.apply(wild),
        )
        // The restart-delay range tops out at 600.
        assertEquals(600, Clamp.apply(700, Clamp.restartDelay))
    }

    @Test
    fun `hold drills prepare for their rest time, and the alternate keeps its timings and an even turn count`() {
        // For a hold drill, prep takes the rest time, so 3 becomes 25.
        assertEquals(25, Clamp.apply(PresetCatalog.strength.copy(prepTime = 3, breakTime = 25)).prepTime)
        val pyramid = Clamp.apply(PresetCatalog.strengthPyramid.copy(pyramid = PyramidSpec(20, 0, 500)))
        // Pyramid levels are capped at 12, the step is raised to 1 and the start time is capped at
        // 120.
        assertEquals(PyramidSpec(12, 1, 120), pyramid.pyramid)

        val alternate = PresetCatalog.alternate
        // The alternate preset's shoot time and pyramid revert to the catalog's, and 7 turns drop
        // to the even 6.
        assertEquals(alternate.copy(repetitions = 6), Clamp.apply(alternate.copy(repetitions = 7, shootTime = 99, pyramid = PyramidSpec(2, 2, 2))))
        assertEquals(2, Clamp.apply(alternate.copy(repetitions = 1)).repetitions)
        // Turns for the alternate preset stay between 2 and 24.
        assertEquals(24, Clamp.apply(alternate.copy(repetitions = 99)).repetitions)
    }

    @Test
    fun `a pyramid climbs and comes down once, and its lookups clamp`() {
        val times = Pyramid.build(levels = 3, step = 10, start = 30)
        // The pyramid climbs over levels, then comes back down, giving 2 × 3 − 1 = 5 turns.
        assertEquals(listOf(30, 40, 50, 40, 30), times)
        assertEquals(emptyList<Int>(), Pyramid.build(0, 10, 30))
        // An index past the end still returns a time from the list, and an empty list falls back
        // to the given default.
        assertEquals(30, Pyramid.shootSeconds(9, times, 7))
        assertEquals(7, Pyramid.shootSeconds(0, emptyList(), 7))
        // The rest before turn 0 is the fallback. Turn 2's rest is 40.
        assertEquals(7, Pyramid.restSeconds(0, times, 7))
        assertEquals(40, Pyramid.restSeconds(2, times, 7))
    }

    @Test
    fun `a preset's session config takes its pyramid's turns, caps the limit and clamps the restart delay`() {
        val config = PresetCatalog.strengthPyramid.sessionConfig(autoRestart = true, zeroHold = 500.milliseconds, restartDelay = 900)
        // The pyramid preset's turns are 5 to 20 and back in steps of 5, and there are as many
        // repetitions as turns (7).
        assertEquals(listOf(5, 10, 15, 20, 15, 10, 5), config.pyramidTimes)
        assertEquals(7, config.repetitions)
        // A restart delay of 900 is clamped to 600 s.
        assertEquals(600.seconds, config.restartDelay)
        assertEquals(15, config.shootSeconds(2))
        // Turn 2 shoots its own 15 s, and its rest is 10 here.
        assertEquals(10, config.restSeconds(2))
        // A limit of 30 is capped at the 10 s shoot.
        assertEquals(10, PresetCatalog.custom.copy(shootTime = 10, limitTime = 30).sessionConfig(false, Duration.ZERO).limitTime)
    }

    @Test
    fun `cues run from the furthest mark, the limit entry first among equals, and only strictly inside the time`() {
        val config = PresetCatalog.custom.copy(shootTime = 12, limitTime = 5).sessionConfig(false, Duration.ZERO)
        val shoot = Segment(SegmentKind.shoot, 12.seconds)
        fun marks(vararg seconds: Int) = seconds.map { ScheduledCue(Cue.countdown(it), it.seconds) }
        // From 12 s, marks come in descending time, and at 5 s the limit entry comes before the
        // countdown mark.
        assertEquals(
            marks(10) + ScheduledCue(Cue.limitEntry, 5.seconds) + marks(5, 4, 3, 2, 1),
            CuePlan.cues(12.seconds, shoot, config),
        )
        // From exactly 5 s, only marks strictly below the current time remain, so neither 5 nor
        // the limit entry appears.
        assertEquals(marks(4, 3, 2, 1), CuePlan.cues(5.seconds, shoot, config))
        // Once the limit has been entered, and in a rest segment, no limit-entry cue is planned.
        assertEquals(marks(10, 5, 4, 3, 2, 1), CuePlan.cues(12.seconds, shoot.copy(enteredLimit = true), config))
        assertEquals(marks(10, 5, 4, 3, 2, 1), CuePlan.cues(12.seconds, Segment(SegmentKind.rest, 12.seconds), config))

        assertEquals(Sound.voice(3), CuePlan.sound(Cue.countdown(3), voiceEnabled = true))
        assertEquals(Sound.bip, CuePlan.sound(Cue.countdown(3), voiceEnabled = false))
        // The limit entry has no sound of its own.
        assertNull(CuePlan.sound(Cue.limitEntry, voiceEnabled = true))
    }

    @Test
    fun `the countdown shows whole seconds rounded up, its progress and its tick anchor`() {
        // Whole seconds are rounded up, so 4.001 s shows 5 and exactly 4 s shows 4. Negative time
        // shows 0.
        assertEquals(5, Countdown.displayedSeconds(4001.milliseconds))
        assertEquals(4, Countdown.displayedSeconds(4000.milliseconds))
        assertEquals(0, Countdown.displayedSeconds((-5).seconds))
        // Progress is the elapsed fraction: 1 − 3/12 = 0.75. Remaining time above the total gives
        // 0, and a zero total gives 1.
        assertEquals(0.75, Countdown.progress(3.seconds, of = 12.seconds))
        assertEquals(0.0, Countdown.progress(20.seconds, of = 12.seconds))
        assertEquals(1.0, Countdown.progress(3.seconds, of = Duration.ZERO))
        // The anchor is now less (1 − the fractional part of the remaining time): 4.3 s gives 100
        // − 0.7 = 99.3, and a whole 4 s goes back a full second to 99.0.
        assertEquals(99.3, Countdown.tickAnchor(4.3.seconds, WallTime(100.0)).secondsSince1970, 1e-9)
        assertEquals(WallTime(99.0), Countdown.tickAnchor(4.seconds, WallTime(100.0)))
    }
}
