package evvirel.archerytimer.domain.sync

import kotlin.random.Random

/** Local display-name rules. */
object DeviceName {
    const val maximumLength = 24

    /** Invalid means the whitespace-trimmed name has no grapheme. */
    fun isValid(name: String): Boolean = trimmed(name).isNotEmpty()

    /** Strict grapheme truncation. Cluster boundaries are preserved; the result never
     * exceeds [maximumLength] graphemes. */
    fun trimmed(name: String): String =
        Graphemes.clusters(Graphemes.trimmingWhitespacesAndNewlines(name))
            .take(maximumLength)
            .joinToString("")

    // Tries two-digit suffixes first, then falls back to a three-digit one.
    fun random(kind: PeerDescriptor.Kind, avoiding: String? = null, random: Random = Random.Default): String {
        repeat(8) {
            // The upper bound is exclusive, so suffixes run 10 to 99.
            val candidate = "${kind.displayName} ${random.nextInt(10, 100)}"
            if (candidate != avoiding) return candidate
        }
        // Reached only after all eight draws equalled avoiding; this suffix runs 100 to 999 and is
        // returned unchecked.
        return "${kind.displayName} ${random.nextInt(100, 1000)}"
    }
}
