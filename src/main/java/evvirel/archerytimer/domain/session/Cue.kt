package evvirel.archerytimer.domain.session

/** An attention signal during a segment. */
sealed interface Cue {
    /** A countdown tick with the given seconds left. */
    data class countdown(val secondsRemaining: Int) : Cue

    /** The segment's time limit has just been entered. */
    data object limitEntry : Cue

    /**
     * True only for the limitEntry singleton; countdown ticks are never limit entries.
     */
    val isLimitEntry: Boolean
        get() = this == limitEntry
}
