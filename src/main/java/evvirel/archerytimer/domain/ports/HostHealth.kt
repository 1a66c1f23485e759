package evvirel.archerytimer.domain.ports

/** The health of a fallible-I/O host: healthy, degraded with a [SyncError], or failed with one. */
sealed interface HostHealth {
    /** Nothing is wrong. */
    data object healthy : HostHealth

    /** The host is impaired; [error] says why. */
    data class degraded(val error: SyncError) : HostHealth

    /** The host has failed; [error] says why. */
    data class failed(val error: SyncError) : HostHealth
}
