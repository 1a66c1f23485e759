/*
 * Checks UsageSession's visit tracking and day keys, and StatEvent's duration buckets. The first
 * test drives one UsageSession through alternating arrived and left calls and passes the day key
 * from the first arrival back as lastDay. Each expected result depends on the state that the
 * earlier calls left behind.
 */
package evvirel.archerytimer.domain.stats

import evvirel.archerytimer.domain.sync.WallTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UsageSessionTest {
    /**
     * A UTC midnight in epoch seconds, so any offset below 86,400 stays on the same day.
     */
    private val day = 1_709_251_200.0 // 2024-03-01T00:00:00Z

    @Test
    fun `visits report a new user, an active day, opens and their durations`() {
        val usage = UsageSession()
        // left before any arrived has no visit to time and returns null.
        assertNull(usage.left(WallTime(day)))
        // A first-ever arrival with no previous day gives all three events, plus the day key that
        // later calls pass back as lastDay.
        val first = usage.arrived(WallTime(day + 100), lastDay = null, seenBefore = false)
        assertEquals(UsageSession.Arrival(listOf(StatEvent.newUser, StatEvent.activeDevice, StatEvent.open), "2024-03-01"), first)
        // Left 90 s after arriving (100 to 190), so the duration falls in the under2m bucket.
        assertEquals(StatEvent.under2m, usage.left(WallTime(day + 190)))
        // Coming back 59 s after leaving (190 to 249) on the same day yields no events at all.
        assertEquals(emptyList<StatEvent>(), usage.arrived(WallTime(day + 249), first.day, seenBefore = true).events)

        usage.left(WallTime(day + 300))
        // This gap is 60 s (300 to 360) and open is reported again, but activeDevice is not,
        // because the day key still matches.
        assertEquals(listOf(StatEvent.open), usage.arrived(WallTime(day + 360), first.day, seenBefore = true).events)
        usage.left(WallTime(day + 400))
        // A full day after midnight the key differs from first.day, so activeDevice comes back
        // alongside open.
        assertEquals(
            listOf(StatEvent.activeDevice, StatEvent.open),
            usage.arrived(WallTime(day + 86_400), first.day, seenBefore = true).events,
        )
    }

    @Test
    fun `day keys split at midnight UTC, before 1970 too`() {
        // Half a second before midnight already belongs to the previous day, so keys floor rather
        // than round.
        assertEquals("2024-02-29", UsageSession.day(WallTime(day - 0.5)))
        assertEquals("2024-03-01", UsageSession.day(WallTime(day)))
        // Negative times also floor downward, so one second before the epoch gives the last day
        // before it.
        assertEquals("1969-12-31", UsageSession.day(WallTime(-1.0)))
        // A time in the far past still formats with a four-digit, zero-padded year.
        assertEquals("0001-01-01", UsageSession.day(WallTime(-62_135_596_800.0)))
    }

    @Test
    fun `durations fall in half-open buckets`() {
        // NaN falls into the lowest bucket instead of failing.
        assertEquals(StatEvent.under30s, StatEvent.duration(Double.NaN))
        assertEquals(StatEvent.under30s, StatEvent.duration(29.9))
        // Each bucket includes its lower bound: exactly 30 s is already under1m, and exactly 3600
        // s is over1h.
        assertEquals(StatEvent.under1m, StatEvent.duration(30.0))
        assertEquals(StatEvent.under1h, StatEvent.duration(3599.0))
        assertEquals(StatEvent.over1h, StatEvent.duration(3600.0))
    }
}
