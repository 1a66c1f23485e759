package evvirel.archerytimer.domain.session

import evvirel.archerytimer.domain.presets.SegmentKind
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Which attention cues a segment owes. Pure and platform-free: the caller
 * schedules [cues] against the deadline and delivers them.
 */
object CuePlan {

    val countdownMarks: List<Int> = listOf(10, 5, 4, 3, 2, 1)

    /** The cues that fit [within] for [segment], furthest from the deadline first. */
    fun cues(within: Duration, segment: Segment, config: SessionConfig): List<ScheduledCue> {
        val cues = mutableListOf<ScheduledCue>()
        for (mark in countdownMarks) {
            val before = mark.toDuration(DurationUnit.SECONDS)
            // Strictly before: with exactly 5 seconds left, the 5 and 10 marks are skipped.
            if (before < within) cues += ScheduledCue(Cue.countdown(mark), before)
        }
        // Only shoot segments with a positive limit not yet entered get a limit-entry cue.
        if (segment.kind == SegmentKind.shoot && !segment.enteredLimit && config.limitTime > 0) {
            val before = config.limitTime.toDuration(DurationUnit.SECONDS)
            if (before < within) cues += ScheduledCue(Cue.limitEntry, before)
        }
        return cues.sortedWith { a, b ->
            when {
                // Sorted by descending offset, so the earliest firing cue comes first.
                a.beforeDeadline != b.beforeDeadline ->
                    b.beforeDeadline.compareTo(a.beforeDeadline)
                // At equal times the limit entry comes first.
                a.cue.isLimitEntry && !b.cue.isLimitEntry -> -1
                !a.cue.isLimitEntry && b.cue.isLimitEntry -> 1
                else -> 0
            }
        }
    }

    /**
     * The sound a cue plays, or null when it plays none.
     *
     * [voiceEnabled] selects the spoken count; without it every countdown
     * tick is one bip.
     */
    fun sound(cue: Cue, voiceEnabled: Boolean): Sound? = when (cue) {
        // The limit entry plays no sound here.
        Cue.limitEntry -> null
        is Cue.countdown ->
            if (voiceEnabled) Sound.voice(cue.secondsRemaining)
            else Sound.bip
    }
}
