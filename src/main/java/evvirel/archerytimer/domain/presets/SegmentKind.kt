/*
 * Maps segment kinds to raw strings; fromRaw gives null for any unmatched string.
 */
package evvirel.archerytimer.domain.presets

enum class SegmentKind(val raw: String) {
    prep("prep"),
    shoot("shoot"),
    rest("rest");

    companion object {
        fun fromRaw(raw: String): SegmentKind? = entries.firstOrNull { it.raw == raw }
    }
}
