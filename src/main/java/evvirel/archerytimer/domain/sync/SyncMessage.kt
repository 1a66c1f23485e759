/*
 * Lists every message kind the sync layer exchanges, each wrapping one payload; since the
 * interface is sealed, a `when` over it can be exhaustive.
 */
package evvirel.archerytimer.domain.sync

sealed interface SyncMessage {
    data class configure(val configuration: TimerConfiguration) : SyncMessage
    data class snapshot(val snapshot: TimerSnapshot) : SyncMessage
    data class command(val envelope: CommandEnvelope) : SyncMessage
    data class probe(val probe: ClockProbe) : SyncMessage
    /**
     * Carries the same `ClockProbe` type as `probe`, so only the variant tells a request from its
     * reply.
     */
    data class probeReply(val probe: ClockProbe) : SyncMessage
    data class display(val assignment: LineAssignment) : SyncMessage
}
