package evvirel.archerytimer.domain.sync

import kotlin.random.Random

/**
 * Pairing-code generation and validation.
 *
 * The random source is passed in, so a seeded [Random] can be used.
 */
object PairingCode {
    /** Number of digits in a pairing code. */
    const val length: Int = 4

    /** Maximum number of failed pairing attempts. */
    const val maxFailedAttempts: Int = 5

    /** A zero-padded 4-digit code ("0000"–"9999") from [random]. */
    fun make(random: Random = Random.Default): String = random.nextInt(0, 10_000).toString().padStart(length, '0')

    /** True only for a code of 4 grapheme clusters that are all numbers. */
    fun isValid(code: String): Boolean {
        // Length is counted in clusters rather than in code.length.
        val clusters = Graphemes.clusters(code)
        // Only the first code point of each cluster is tested; any later code points in that
        // cluster are not checked.
        return clusters.size == length && clusters.all { Graphemes.isNumber(Graphemes.codePoints(it).first()) }
    }
}
