package evvirel.archerytimer.domain.ports

/**
 * Observable state of the phone↔companion-watch link, plus the last link failure, or null.
 */
data class CompanionStatus(
    val isSupported: Boolean,
    val isActivated: Boolean,
    val isPaired: Boolean,
    val isAppInstalled: Boolean,
    val isReachable: Boolean,
    val lastError: SyncError?,
)
