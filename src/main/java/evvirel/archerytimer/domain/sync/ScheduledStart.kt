package evvirel.archerytimer.domain.sync

/** How far ahead of now (seconds) a scheduled start is placed, so every peer
 *  can arm it before it is supposed to fire. */
object ScheduledStart {
    const val lead: Double = 1.0

    /** Defensive ceiling on a scheduled delay. A corrupt wall-clock target
     *  could lie far in the future; clamping it keeps the timer from waiting
     *  indefinitely. */
    const val maximumLead: Double = 2.0

    /** Widest clock uncertainty (seconds) still trusted to SCHEDULE a start. */
    const val maximumUncertainty: Double = 0.15

    /** The firm wall-clock instant the coordinator asks peers to arm for the
     *  countdown beginning at `now`. */
    fun target(now: WallTime): WallTime = now.addingTimeInterval(lead)

    /** Commands that begin a countdown and can therefore be armed for the same
     *  wall-clock instant on every peer. */
    fun isSchedulable(command: ControlCommand): Boolean = when (command) {
        // No else branch, so a new ControlCommand fails to compile until it is classified here.
        ControlCommand.start, ControlCommand.resume, ControlCommand.restart -> true
        ControlCommand.pause, ControlCommand.reset, ControlCommand.skip,
        ControlCommand.nextAlternate, ControlCommand.requestState -> false
    }

    /**
     * Null when there is no target or it is not strictly ahead of now. Otherwise the delay is
     * capped, e.g. a target 5 s ahead yields 2.0.
     */
    fun delay(until: WallTime?, now: WallTime): Double? {
        val until = until ?: return null
        val delay = until.timeIntervalSince(now)
        // The negated form also rejects a NaN delay.
        if (!(delay > 0)) return null
        return minOf(delay, maximumLead)
    }
}
