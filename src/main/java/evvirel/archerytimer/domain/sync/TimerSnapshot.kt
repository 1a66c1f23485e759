package evvirel.archerytimer.domain.sync

import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction
import kotlin.uuid.Uuid

/**
 * The published timer state: everything a joined device needs to mirror the timer, anchored to a
 * wall-clock capture time. Per-run identity (`hostSessionID`) tells whether two snapshots belong
 * to the same run.
 */
data class TimerSnapshot(
    val generation: ULong,
    val phase: TimerPhase,
    val presetID: String,
    val presetTitle: String,
    val iteration: Int,
    val repetitions: Int,
    val isAlternate: Boolean,
    val actions: List<TimerAction>,
    val remaining: Double?,
    val hostSessionID: Uuid? = null,
    val capturedAt: WallTime,
) {
    /** 1-based position label, or `null` for a single (non-repeating) run. */
    val repetitionLabel: Repetition?
        get() = if (repetitions <= 1) null else Repetition(minOf(iteration + 1, repetitions), repetitions)

    /**
     * Copy with a new [generation] and [hostSessionID], with the capture time moved back by
     * [offsetFromOrigin] seconds.
     */
    fun retold(generation: ULong, hostSessionID: Uuid?, offsetFromOrigin: Double): TimerSnapshot =
        copy(
            generation = generation,
            hostSessionID = hostSessionID,
            capturedAt = capturedAt.addingTimeInterval(-offsetFromOrigin),
        )

    /** True when this snapshot is the same run (same host session) as [other]; never without an id. */
    fun isSameRun(other: TimerSnapshot?): Boolean = hostSessionID != null && hostSessionID == other?.hostSessionID
}
