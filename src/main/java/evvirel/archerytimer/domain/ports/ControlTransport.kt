package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.SyncMessage

import kotlinx.coroutines.flow.Flow

/**
 * The link a controller holds to one target peer. Everything over the wire
 * is a [SyncMessage].
 */
interface ControlTransport {
    /**
     * Messages arriving from the target peer.
     */
    val inbound: Flow<SyncMessage>

    /** True while the session with the target is established. */
    suspend fun isConnected(): Boolean

    /**
     * Opens the session with this peer; isConnected reports when it is established.
     */
    suspend fun connect(peer: PeerDescriptor)

    /**
     * Sends one message to the connected target.
     */
    suspend fun send(message: SyncMessage)

    suspend fun disconnect()

    /** The last link failure, or null. */
    suspend fun takeFailure(): SyncError?
}
