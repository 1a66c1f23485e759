package evvirel.archerytimer.domain.session

/**
 * One button on the timer screen.
 */
enum class TimerAction(
    val raw: String,
) {
    start("start"),
    /**
     * The raw value differs from the case name, so store and parse by raw.
     */
    skip("skipPrep"),
    pause("pause"),
    resume("resume"),
    reset("reset"),
    next("next"),
    restart("restart"),
    close("close"),
    standby("standby"),
    ;

    val id: String get() = raw

    /** Whether this action is one of the primary controls. */
    val isPrimary: Boolean
        get() = when (this) {
            start, pause, resume, restart -> true
            skip, reset, next, close, standby -> false
        }

    companion object {
        /**
         * Exact, case-sensitive match; unknown strings give null.
         */
        fun fromRaw(raw: String): TimerAction? = entries.find { it.raw == raw }
    }
}
