/*
 * Tests Broadcast, which sends each yielded value to every stream read from it, with optional
 * replay of the latest value and bounded buffering policies. Every stream here is read before the
 * values are yielded and collected only after finish. The tests therefore rely on a stream
 * buffering everything yielded from the moment it is read until it is drained.
 */
package evvirel.archerytimer.domain.sync

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BroadcastTest {
    @Test
    fun `values fan out to every subscriber, a late one gets the latest first, and finish ends them all`() = runTest {
        // replaysLatest makes a newly read stream start with the most recent value already
        // yielded.
        val broadcast = Broadcast<Int>(replaysLatest = true)
        val first = broadcast.stream
        val second = broadcast.stream
        broadcast.yield(1)
        broadcast.yield(2)
        // Read after 1 and 2 were yielded, so it gets 2 from replay and then 3.
        val late = broadcast.stream
        broadcast.yield(3)
        // All three streams count as readers before finish.
        assertEquals(3, broadcast.readerCount)
        broadcast.finish()
        // Collecting after finish still delivers every buffered value and then completes instead
        // of suspending.
        assertEquals(listOf(1, 2, 3), first.toList())
        assertEquals(listOf(1, 2, 3), second.toList())
        assertEquals(listOf(2, 3), late.toList())
        // Collecting a drained stream again gives nothing.
        assertEquals(emptyList<Int>(), first.toList())
        // No readers remain once every stream has run to its end.
        assertEquals(0, broadcast.readerCount)
    }

    @Test
    fun `without replay a late subscriber starts with the next value, and bounded buffers drop by policy`() = runTest {
        val plain = Broadcast<Int>()
        plain.yield(1)
        // Without replay, 1 was yielded before this stream existed, so it is never seen.
        val late = plain.stream
        plain.yield(2)
        plain.finish()
        assertEquals(listOf(2), late.toList())

        // Capacity is 2 and nobody collects, so yielding 1, 2 and 3 overflows each buffer by one
        // value.
        val newest = Broadcast<Int>(bufferingPolicy = Broadcast.BufferingPolicy.BufferingNewest(2))
        val oldest = Broadcast<Int>(bufferingPolicy = Broadcast.BufferingPolicy.BufferingOldest(2))
        val (keepsNewest, keepsOldest) = newest.stream to oldest.stream
        for (value in 1..3) {
            newest.yield(value)
            oldest.yield(value)
        }
        newest.finish()
        oldest.finish()
        // BufferingNewest discards the oldest entry to make room, while BufferingOldest discards
        // the incoming 3.
        assertEquals(listOf(2, 3), keepsNewest.toList())
        assertEquals(listOf(1, 2), keepsOldest.toList())
    }
}
