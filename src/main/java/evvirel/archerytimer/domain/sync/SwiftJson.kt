package evvirel.archerytimer.domain.sync

import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON writer modelled on the output of Swift's JSONEncoder: escaped solidus
 * (`/` → `\/`) and Swift-style number layout.
 *
 * Object keys are written in the element's own order; non-ASCII characters
 * are written as they are.
 */
object SwiftJson {
    fun write(element: JsonElement): String = buildString { write(element, this) }

    private fun write(element: JsonElement, out: StringBuilder) {
        when (element) {
            is JsonObject -> {
                out.append('{')
                var first = true
                for ((key, value) in element) {
                    if (!first) out.append(',')
                    first = false
                    string(key, out)
                    out.append(':')
                    write(value, out)
                }
                out.append('}')
            }
            is JsonArray -> {
                out.append('[')
                element.forEachIndexed { index, value ->
                    if (index > 0) out.append(',')
                    write(value, out)
                }
                out.append(']')
            }
            JsonNull -> out.append("null")
            is JsonPrimitive -> {
                // Numbers matching jsonInteger pass through verbatim. Any other number is reparsed
                // as a Double and re-laid out by double().
                if (element.isString) string(element.content, out)
                else if (element.content == "true" || element.content == "false") out.append(element.content)
                else if (jsonInteger.matches(element.content)) out.append(element.content)
                else out.append(double(element.content.toDouble()))
            }
        }
    }

    private fun string(text: String, out: StringBuilder) {
        out.append('"')
        for (c in text) when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '/' -> out.append("\\/")
            '\u0008' -> out.append("\\b")
            '\u000C' -> out.append("\\f")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            else -> if (c < ' ') out.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                    else out.append(c)   // non-ASCII stays raw
        }
        out.append('"')
    }

    /**
     * Formats a finite double Swift-style. Kotlin's `toString()` already gives
     * the shortest round-trip digit string; only the LAYOUT is changed here:
     * fixed-point, except scientific for tiny values and magnitudes above 2^54.
     * Non-finite values have no JSON literal and are rejected.
     */
    fun double(value: Double): String {
        require(abs(value) <= Double.MAX_VALUE) { "JSON cannot carry $value" }  // NaN/±Inf
        // 1.0 / -0.0 is negative infinity, which is how negative zero is told apart and written
        // "-0".
        if (value == 0.0) return if (1.0 / value < 0) "-0" else "0"
        val sign = if (value < 0) "-" else ""
        val repr = abs(value).toString()                // shortest round-trip, e.g. "1.5E16" or "0.001"
        val mantissa = repr.substringBefore('E').substringBefore('e')
        val exp10 = if ('E' in repr || 'e' in repr) repr.substringAfter('E').substringAfter('e').toInt() else 0
        // Normalise to D[.DDD] digits + exponent of the leading digit.
        val dot = mantissa.indexOf('.')
        var digits = if (dot >= 0) mantissa.substring(0, dot) + mantissa.substring(dot + 1) else mantissa
        // 1.5E16 gives digits "15" and e10 17; 0.001 gives digits "0001" and e10 1.
        var e10 = (if (dot >= 0) dot else mantissa.length) + exp10   // value = digits × 10^(e10 - len)
        // trim leading zeros (keeping place), then trailing zeros (No effect on the value).
        val leading = digits.indexOfFirst { it != '0' }
        // The value is nonzero here, so a nonzero digit exists and leading is never -1. For 0.001,
        // digits become "1" and e10 becomes -2.
        digits = digits.substring(leading)
        e10 -= leading
        // Drops the zero of "1.0", so 1.0 is written "1".
        digits = digits.trimEnd('0').ifEmpty { "0" }
        // Scientific layout for tiny values and for magnitudes above 2^54.
        val scientific = e10 < -3 || abs(value) > 1.8014398509481984E16
        val text = if (scientific) {
            val mantissaTxt = if (digits.length > 1) "${digits[0]}.${digits.substring(1)}" else digits
            // The printed exponent is e10 - 1, padded to two digits, e.g. 1.5E-5 gives "1.5e-05"
            // and 2.0E16 gives "2e+16".
            val expSign = if (e10 - 1 < 0) "-" else "+"
            "${mantissaTxt}e$expSign${abs(e10 - 1).toString().padStart(2, '0')}"
        } else if (e10 <= 0) {
            "0." + "0".repeat(-e10) + digits
        } else if (e10 >= digits.length) {
            // 1.5E10 gives digits "15" and e10 11, so nine zeros follow: 15000000000.
            digits + "0".repeat(e10 - digits.length)
        } else {
            // 123.45 gives digits "12345" and e10 3, so the point goes after "123".
            digits.substring(0, e10) + "." + digits.substring(e10)
        }
        return sign + text
    }
}
