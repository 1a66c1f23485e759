package evvirel.archerytimer.domain.sync

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A simple multi-cast broadcaster built on Kotlin [Channel]s.
 *
 * Each subscriber gets their own [Channel] and the broadcaster fans out
 * values to all of them.
 *
 * The broadcast can be optionally configured to replay the latest
 * element to new subscribers.
 */
class Broadcast<Element>(
    private val replaysLatest: Boolean = false,
    private val bufferingPolicy: BufferingPolicy = BufferingPolicy.Unbounded,
) {

    sealed interface BufferingPolicy {
        /** Unbounded channel — never drops, never suspends the producer. */
        data object Unbounded : BufferingPolicy

        /** Drops the new value if the consumer is slower than the broadcaster. */
        data class BufferingOldest(val limit: Int) : BufferingPolicy

        /** Drops the oldest queued value to make room for the new one. */
        data class BufferingNewest(val limit: Int) : BufferingPolicy
    }

    private class Latest<E>(val value: E)
    private class State<E>(
        val subscribers: Map<Long, Channel<E>>,
        val latest: Latest<E>?,
        val nextID: Long,
    )

    private val state = AtomicReference(
        State<Element>(subscribers = emptyMap(), latest = null, nextID = 0L),
    )

    /**
     * Compare-and-set loop. transform may run more than once under contention, so it must leave
     * shared state untouched. Returns the state it replaced and the state it installed.
     */
    private inline fun mutate(
        transform: (State<Element>) -> State<Element>,
    ): Pair<State<Element>, State<Element>> {
        while (true) {
            val old = state.get()
            val new = transform(old)
            if (state.compareAndSet(old, new)) return old to new
        }
    }

    /**
     * BufferingOldest maps to DROP_LATEST: the queued values stay and the incoming one is
     * discarded.
     */
    private fun channel(): Channel<Element> = when (val p = bufferingPolicy) {
        BufferingPolicy.Unbounded -> Channel(Channel.UNLIMITED)
        is BufferingPolicy.BufferingNewest -> Channel(
            capacity = p.limit,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
        is BufferingPolicy.BufferingOldest -> Channel(
            capacity = p.limit,
            onBufferOverflow = BufferOverflow.DROP_LATEST,
        )
    }

    /**
     * Create a fresh [Flow] of [Element] instances for this broadcast.
     * If the broadcast was created with `replaysLatest = true`, the most
     * recent value (if any) is delivered first.
     */
    val stream: Flow<Element>
        get() {
            // The subscriber registers when this getter runs, not at collection, so values yielded
            // before collect starts are queued, subject to the buffering policy.
            lateinit var selfChannel: Channel<Element>
            val (old, _) = mutate { st ->
                // A fresh channel per attempt, holding the replay from this same snapshot, so a
                // value yielded once the channel is registered always comes after the replay.
                selfChannel = channel()
                if (replaysLatest) st.latest?.let { selfChannel.trySend(it.value) }
                val id = st.nextID
                val withSelf = st.subscribers + (id to selfChannel)
                State(withSelf, st.latest, id + 1)
            }
            // old is the state the successful compare-and-set replaced, so its nextID is the id
            // this subscriber was stored under.
            val selfID = old.nextID
            val claimed = AtomicBoolean(false)
            return flow {
                // The channel can only be consumed once; any later collection
                // of the same flow completes without emitting.
                if (!claimed.compareAndSet(false, true)) return@flow
                try {
                    for (element in selfChannel) emit(element)
                } finally {
                    // Runs on normal end, on cancellation and on failure, so the subscriber is
                    // always removed.
                    mutate { st ->
                        val newSubscribers = st.subscribers - selfID
                        State(newSubscribers, st.latest, st.nextID)
                    }
                    selfChannel.cancel()
                }
            }
        }

    /** Yields a new value to all subscribers (and records it as the latest when replaying). */
    fun `yield`(element: Element) {
        // Delivers only to subscribers present once this update is installed. Later subscribers
        // get the value only through replay.
        val (_, current) = mutate { st ->
            if (replaysLatest) State(st.subscribers, Latest(element), st.nextID) else st
        }
        for (reader in current.subscribers.values) {
            // trySend — non-suspending
            reader.trySend(element)
        }
    }

    /** Terminates all subscriber streams. */
    fun finish() {
        // latest is kept, so streams taken after finish still replay it. They stay open until
        // finish is called again.
        val (old, _) = mutate { st -> State(emptyMap(), st.latest, st.nextID) }
        for (reader in old.subscribers.values) {
            reader.close()
        }
    }

    /** Returns the number of currently-attached subscribers — useful for tests. */
    val readerCount: Int
        get() = state.get().subscribers.size
}
