/*
 * Parses an ISO-8601 instant into WallTime seconds since the epoch, with any fraction kept. The
 * text must pass a strict shape check before java.time parses it.
 */
package evvirel.archerytimer.domain.sync

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/** ISO-8601 instants as they are sent in text: a date and time with `Z` or an offset. */
object Iso8601 {
    /** Date, time to the second with an optional fraction, then `Z` or a `±hh:mm` offset. */
    private val shape = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(\.\d+)?(Z|[+-]\d{2}:\d{2})""")

    /** The instant [text] names, or null when it is not such an instant. */
    fun parse(text: String): WallTime? {
        // The shape is stricter than OffsetDateTime alone: it requires seconds and allows no
        // offset seconds, so "2024-01-01T00:00Z" returns null here.
        if (!shape.matches(text)) return null
        val instant = try {
            OffsetDateTime.parse(text).toInstant()
        } catch (_: DateTimeParseException) {
            // Well-shaped but impossible, such as month 13 or a 25th hour.
            return null
        }
        // The nanoseconds become the fraction, so "...T00:00:01.5Z" adds 0.5 to the whole seconds.
        return WallTime(instant.epochSecond + instant.nano / 1_000_000_000.0)
    }
}
