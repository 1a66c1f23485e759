/*
 * Counting and trimming helpers for user text that must be judged by what a person sees, not by
 * UTF-16 units. A flag or an accented letter counts as one cluster, and trimming also removes
 * Unicode separators beyond ASCII space.
 */
package evvirel.archerytimer.domain.sync

/**
 * Unicode text helpers for names and codes that are counted in user-perceived characters.
 */
object Graphemes {
    /**
     * Extended grapheme clusters: the regex `\X` keeps an emoji ZWJ sequence, a flag and a letter
     * with its combining marks whole, where java.text.BreakIterator splits the first two.
     */
    private val cluster = Regex("\\X")

    /** The text split into extended grapheme clusters, in order. */
    fun clusters(text: String): List<String> = cluster.findAll(text).map { it.value }.toList()

    /** The text without leading and trailing Unicode white space and line breaks. */
    fun trimmingWhitespacesAndNewlines(text: String): String = text.trim { isWhitespaceOrNewline(it) }

    /** The text's Unicode code points. */
    fun codePoints(text: String): List<Int> = text.codePoints().toArray().toList()

    /** True for a code point in a Unicode number category (Nd, Nl or No). */
    fun isNumber(codePoint: Int): Boolean = when (Character.getType(codePoint).toByte()) {
        // Character.getType returns an Int while these constants are Bytes, so the type is
        // narrowed to Byte before the when compares them.
        Character.DECIMAL_DIGIT_NUMBER, Character.LETTER_NUMBER, Character.OTHER_NUMBER -> true
        else -> false
    }

    /** Separators (Zs, Zl, Zp), the controls tab to carriage return, and next line (U+0085). */
    private fun isWhitespaceOrNewline(c: Char): Boolean = when (Character.getType(c).toByte()) {
        Character.SPACE_SEPARATOR, Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR -> true
        else -> c in '\t'..'\r' || c == '\u0085'
    }
}
