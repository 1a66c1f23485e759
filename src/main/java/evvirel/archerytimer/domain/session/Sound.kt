package evvirel.archerytimer.domain.session

/** One-shot sounds the domain asks a host to play. */
sealed interface Sound {
    data object bip : Sound

    /**
     * Voice cue carrying the seconds value to announce.
     */
    data class voice(
        val seconds: Int,
    ) : Sound

    data object alert : Sound

    data object alarm : Sound
}
