package evvirel.archerytimer.domain.session

import kotlin.time.Duration

/** An attention cue and how far before the deadline it fires. */
data class ScheduledCue(val cue: Cue, val beforeDeadline: Duration)
