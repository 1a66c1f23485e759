package evvirel.archerytimer.domain.session

import evvirel.archerytimer.domain.presets.SegmentKind
import kotlin.time.Duration

/**
 * One planned segment: its kind, its full duration, and whether the time limit
 * has been entered.
 */
data class Segment(
    val kind: SegmentKind,
    val duration: Duration,
    val enteredLimit: Boolean = false,
)
