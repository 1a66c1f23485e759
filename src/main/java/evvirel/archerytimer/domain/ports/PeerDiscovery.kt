package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.sync.PeerDescriptor

import kotlinx.coroutines.flow.Flow

/**
 * Presence: which peers are currently discovered.
 */
interface PeerDiscovery {
    /**
     * Each emission is the whole list of currently discovered peers.
     */
    val peers: Flow<List<PeerDescriptor>>

    /** Begin browsing for peers. */
    suspend fun start()

    /**
     * Stops the browsing started by start.
     */
    suspend fun stop()
}
