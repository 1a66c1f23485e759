/*
 * Turns wire strings into remote control commands, says which ones depend on state the sender has
 * seen, and maps each command to a timer action.
 */
package evvirel.archerytimer.domain.sync

import evvirel.archerytimer.domain.session.TimerAction

/** A remote control request. */
enum class ControlCommand(val raw: String) {
    start("start"),
    pause("pause"),
    resume("resume"),
    reset("reset"),
    nextAlternate("nextAlternate"),
    restart("restart"),
    /**
     * The raw value differs from the case name, so fromRaw("skipPrep") returns skip, while
     * fromRaw("skip") returns null.
     */
    skip("skipPrep"),
    requestState("requestState");

    /** True for commands that act on the state the sender has seen. */
    val dependsOnSeenState: Boolean
        get() = when (this) {
            pause, resume, skip, nextAlternate -> true
            start, restart, reset, requestState -> false
        }

    /**
     * Only requestState yields null, since it triggers no timer action.
     */
    val action: TimerAction?
        get() = when (this) {
            start -> TimerAction.start
            pause -> TimerAction.pause
            resume -> TimerAction.resume
            reset -> TimerAction.reset
            nextAlternate -> TimerAction.next
            restart -> TimerAction.restart
            skip -> TimerAction.skip
            requestState -> null
        }

    companion object {
        /**
         * Matching is exact and case-sensitive, and any unknown string gives null.
         */
        fun fromRaw(raw: String): ControlCommand? = entries.firstOrNull { it.raw == raw }
    }
}
