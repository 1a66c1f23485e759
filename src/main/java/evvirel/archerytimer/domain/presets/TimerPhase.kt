package evvirel.archerytimer.domain.presets

/** The timer phase, identified by its raw integer value. */
enum class TimerPhase(val raw: Int) {
    waiting(0), prep(1), shoot(2), limit(3), end(4), paused(5), rest(6);

    /** Phases that show a remaining countdown. */
    val isCounting: Boolean
        get() = when (this) {
            // No else branch, so a new phase will not compile until it is sorted here.
            prep, shoot, limit, rest -> true
            waiting, end, paused -> false
        }

    companion object {
        /**
         * An unknown raw value gives null rather than throwing.
         */
        fun fromRaw(raw: Int): TimerPhase? = entries.firstOrNull { it.raw == raw }
    }
}
