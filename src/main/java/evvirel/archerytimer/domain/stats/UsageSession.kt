package evvirel.archerytimer.domain.stats

import evvirel.archerytimer.domain.sync.CivilCalendar
import evvirel.archerytimer.domain.sync.WallTime

/**
 * Visit/session tracker.
 *
 * - Returning within [resumeWindow] seconds of leaving continues the session
 *   (no new open event).
 * - A duration event is returned when the app leaves.
 * - activeDevice is reported when the arrival day differs from the last recorded day.
 * - newUser is reported when the device has not been seen before.
 *
 * The caller owns reading and writing the last day; here we only return which day
 * string to persist and which events to fire.
 */
class UsageSession {

    private var since: WallTime? = null
    private var away: WallTime? = null

    /**
     * What happens on arrival: events to fire and the day key to persist.
     */
    data class Arrival(
        val events: List<StatEvent>,
        val day: String,
    )

    /**
     * The app arrived at `at`. If the user was away for less than [resumeWindow],
     * the session continues silently.
     */
    fun arrived(at: WallTime, lastDay: String?, seenBefore: Boolean): Arrival {
        val day = day(at)
        val sinceVal = since
        val awayVal = away

        /**
         * Both fields must be set, so arriving twice without leaving counts as a fresh visit. A
         * negative gap from a clock moving backwards is under the window and resumes.
         */
        if (sinceVal != null && awayVal != null &&
            at.timeIntervalSince(awayVal) < resumeWindow
        ) {
            // Returned within the resume window: restart the clock, but log nothing.
            since = at
            away = null
            return Arrival(events = emptyList(), day = day)
        }

        // Fresh visit
        since = at
        away = null

        val events = mutableListOf<StatEvent>()
        if (!seenBefore) {
            events.add(StatEvent.newUser)
        }
        /**
         * A null lastDay never equals a day string, so the first arrival always reports
         * activeDevice. Events go out as newUser, activeDevice, open.
         */
        if (lastDay != day) {
            events.add(StatEvent.activeDevice)
        }
        events.add(StatEvent.open)

        return Arrival(events = events, day = day)
    }

    /**
     * The app left at `at`. Returns the duration event to fire (or null if no session
     * was open).
     */
    fun left(at: WallTime): StatEvent? {
        // Leaving without an open session leaves away unset. Repeated leaves each report a
        // duration and move away forward.
        val sinceVal = since ?: return null
        away = at
        return StatEvent.duration(at.timeIntervalSince(sinceVal))
    }

    fun copy(): UsageSession = UsageSession().also {
        it.since = since
        it.away = away
    }

    override fun equals(other: Any?): Boolean =
        other is UsageSession && since == other.since && away == other.away

    override fun hashCode(): Int = 31 * (since?.hashCode() ?: 0) + (away?.hashCode() ?: 0)

    companion object {
        /** Returning within this many seconds of leaving does not count as a fresh open. */
        const val resumeWindow: Double = 60.0

        /**
         * The day of `date` as YYYY-MM-DD.
         */
        fun day(date: WallTime): String {
            // floor keeps negative values on the earlier day, so -1 s is day -1, not 0. No offset
            // is applied, so days split at multiples of 86,400.
            val totalDays = kotlin.math.floor(date.secondsSince1970 / 86_400.0).toLong()
            val (year, month, day) = CivilCalendar.civilFromDays(totalDays)
            // Fixed widths keep keys comparable with the persisted lastDay; year 5 becomes "0005".
            val y = year.toString().padStart(4, '0')
            val m = month.toString().padStart(2, '0')
            val d = day.toString().padStart(2, '0')
            return "$y-$m-$d"
        }
    }
}
