package evvirel.archerytimer.domain.session

/**
 * The actions offered in the current [Activity].
 */
object AvailableActions {

    /** For displays without an onboard screen: "Close" becomes "Standby". */
    fun forBareDisplays(actions: List<TimerAction>): List<TimerAction> =
        actions.map { if (it == TimerAction.close) TimerAction.standby else it }

    /**
     * The when over the sealed Activity is exhaustive, so a new state must be given its actions
     * here.
     */
    fun actions(state: SessionState, config: SessionConfig): List<TimerAction> {
        val isAlternate = config.isAlternate

        return when (val activity = state.activity) {
            Activity.idle -> listOf(TimerAction.start)

            // A pending restart offers the same choices as a finished session, so Restart or Close
            // can still be chosen during the delay.
            Activity.finished,
            is Activity.restartPending -> listOf(TimerAction.restart, TimerAction.close)

            // Transitional: nothing is offered.
            is Activity.holdingZero -> emptyList()

            is Activity.counting -> listOf(TimerAction.pause, TimerAction.skip)

            is Activity.paused -> when {
                // Only alternate configurations offer Next while paused.
                isAlternate -> listOf(TimerAction.resume, TimerAction.reset, TimerAction.next)
                else -> listOf(TimerAction.resume, TimerAction.reset)
            }
        }
    }

    /**
     * The [TimerEvent] behind an action; `null` for [TimerAction.pause] and
     * [TimerAction.close].
     */
    fun event(action: TimerAction): TimerEvent? = when (action) {
        TimerAction.start -> TimerEvent.startPressed
        TimerAction.skip -> TimerEvent.skipPressed
        TimerAction.resume -> TimerEvent.resumePressed
        TimerAction.reset -> TimerEvent.resetPressed
        TimerAction.next -> TimerEvent.nextAlternatePressed
        TimerAction.restart -> TimerEvent.restartPressed
        // Standby sends a reset.
        TimerAction.standby -> TimerEvent.resetPressed
        // Pause and Close map to no TimerEvent, so the caller must handle them another way.
        TimerAction.pause, TimerAction.close -> null
    }
}
