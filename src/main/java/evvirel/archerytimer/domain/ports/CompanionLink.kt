package evvirel.archerytimer.domain.ports

/**
 * The link between the phone and its companion watch: a status snapshot and a reactivation kick.
 */
interface CompanionLink {
    /**
     * A snapshot at call time; lastError holds the latest link failure or null.
     */
    suspend fun status(): CompanionStatus

    /** Re-activate the companion session. */
    suspend fun reactivate()
}
