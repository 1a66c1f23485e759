package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.TimerSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Implementers must supply commands, configurations, authenticationGivenUp and the three suspend
 * calls below; isCompanion, displays, health and rename already have defaults.
 */
interface TimerHost {
    /** True when this host runs as a companion; false by default. */
    val isCompanion: Boolean get() = false
    val commands: Flow<CommandEnvelope>
    val configurations: Flow<TimerConfiguration>

    /** Line assignment changes; empty by default. */
    val displays: Flow<LineAssignment> get() = emptyFlow()

    /**
     * Fired when authentication of an incoming link has been given up.
     */
    val authenticationGivenUp: Flow<Unit>

    /**
     * Health reported by the host; empty by default.
     */
    val health: Flow<HostHealth> get() = emptyFlow()

    /** No-op by default. */
    suspend fun rename(name: String) {}

    suspend fun startAdvertising(pairingCode: String)
    suspend fun stopAdvertising()
    suspend fun publish(snapshot: TimerSnapshot)
}
