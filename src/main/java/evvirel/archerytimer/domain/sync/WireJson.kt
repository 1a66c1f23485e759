/*
 * Strict readers for the sync wire JSON. decodeOrNull parses text with a non-lenient Json and
 * hands the tree to a type-specific reader, which pulls each field through the accessors below.
 * Every accessor throws DecodeFailure on any mismatch of shape, type or range, and decodeOrNull
 * turns that, or a parse error, into null, so a reader never checks each step itself. Numbers are
 * judged on their literal text first, so integers keep full precision and nothing is silently
 * rounded, clamped or wrapped. UUIDs are written uppercase and read back in either case.
 */
package evvirel.archerytimer.domain.sync

import kotlin.math.abs
import kotlin.math.floor
import kotlin.uuid.Uuid

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Strict (non-lenient) JSON parsing. */
private val strictJson: Json = Json {
    isLenient = false
}

/**
 * Exact JSON number grammar: "+1", "01", ".5", "1." and NaN are all rejected.
 */
private val jsonNumber = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")
/**
 * Internal, not private: it routes plain integer literals to exact Long or ULong parsing in
 * wholeNumber and uint64.
 */
internal val jsonInteger = Regex("""-?(0|[1-9][0-9]*)""")
/**
 * Only the hyphenated 8-4-4-4-12 hex form passes; braces, URN prefixes or a bare 32-digit string
 * fail before Uuid.parse is reached.
 */
private val uuidShape = Regex("""[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}""")

/**
 * Runs a type-specific `read(root)` (which calls the strict accessors) on the strictly parsed
 * [text] and maps a [DecodeFailure] or malformed JSON to `null`.
 */
internal fun <T> decodeOrNull(text: String, read: (JsonElement) -> T): T? = try {
    // kotlinx.serialization's SerializationException is an IllegalArgumentException, so malformed
    // JSON lands in the second catch.
    read(strictJson.parseToJsonElement(text))
} catch (e: DecodeFailure) {
    null
} catch (e: IllegalArgumentException) {
    // Also catches IllegalArgumentException thrown inside read, so any such failure gives null,
    // not an exception.
    null
}

/**
 * A [Uuid] in canonical **uppercase**. [Uuid.toString] is lowercase, so the encode boundary
 * uppercases.
 */
internal fun Uuid.uuidString(): String = toString().uppercase()

/**
 * The extension above compiles to a static uuidString(Uuid) as well, so this overload needs its
 * own JVM name to avoid a clash.
 */
@JvmName("uuidStringOf") internal fun uuidString(id: Uuid): String = id.uuidString()

// ── Wire-format JSON: strict accessors that throw DecodeFailure on any shape mismatch ──

/** The [JsonObject] this element holds, else a [DecodeFailure]. */
internal fun JsonElement.obj(): JsonObject = this as? JsonObject ?: throw DecodeFailure("expected an object")

/** The [JsonArray] this element holds, else a [DecodeFailure]. */
internal fun JsonElement.array(): JsonArray = this as? JsonArray ?: throw DecodeFailure("expected an array")

/** The value under [key], failing if it is absent or JSON `null`. */
internal fun JsonObject.required(key: String): JsonElement {
    // A missing key and an explicit JSON null both fail, so a required field cannot be blanked out
    // by sending null.
    val value = get(key) ?: throw DecodeFailure("missing key $key")
    // An explicit JSON null counts the same as a missing key.
    if (value == JsonNull) throw DecodeFailure("null for key $key")
    return value
}

/** The value under [key], or `null` if absent/JSON `null`. */
internal fun JsonObject.optional(key: String): JsonElement? = get(key)?.takeUnless { it == JsonNull }

/** This element's string, or a [DecodeFailure] on a non-string. */
internal fun JsonElement.string(): String {
    // Only a quoted JSON string passes; a number or boolean is never turned into text.
    val primitive = this as? JsonPrimitive
    if (primitive == null || !primitive.isString) throw DecodeFailure("expected a string")
    // content is the unescaped string value, without quotes.
    return primitive.content
}

/** This element's strict `true`/`false` literal, or a [DecodeFailure]. */
internal fun JsonElement.bool(): Boolean {
    val primitive = this as? JsonPrimitive
    // JsonNull is itself a non-string primitive whose content is "null", so it must be excluded by
    // name.
    if (primitive == null || primitive.isString || primitive == JsonNull) {
        throw DecodeFailure("expected a bool")
    }
    // Only the literals pass: a quoted "true" was already rejected above, and 1 or 0 fails here.
    return when (primitive.content) {
        "true" -> true
        "false" -> false
        else -> throw DecodeFailure("expected a bool")
    }
}

/**
 * Returns the raw literal text so each caller can choose an exact conversion instead of starting
 * from a Double.
 */
private fun JsonElement.numberLiteral(): String {
    val primitive = this as? JsonPrimitive
    // true and false are also non-string primitives; the grammar check keeps them out.
    if (primitive == null || primitive.isString || primitive == JsonNull || !jsonNumber.matches(primitive.content)) {
        throw DecodeFailure("expected a number")
    }
    return primitive.content
}

/** This element as a [Double], or a [DecodeFailure] on a non-number (a strict Double rejects a string). */
internal fun JsonElement.double(): Double {
    val value = numberLiteral().toDouble()
    // A literal such as 1e400 overflows to Infinity and is rejected here.
    if (!value.isFinite()) throw DecodeFailure("number out of range")
    return value
}

/**
 * Reads a JSON number that must be whole, as a Long. "-0" matches the integer grammar and gives 0;
 * "1.0" takes the Double path and gives 1.
 */
private fun JsonElement.wholeNumber(): Long {
    val literal = numberLiteral()
    // Plain integer literals go straight to Long, keeping digits beyond 2^53 exact; one past the
    // Long range fails instead of rounding.
    if (jsonInteger.matches(literal)) return literal.toLongOrNull() ?: throw DecodeFailure("number out of range")
    // Reached only for literals with a fraction or exponent, such as "2e3" or "1.5".
    val value = literal.toDouble()
    // 9.2E18 stays below Long.MAX (about 9.22E18) so toLong cannot clamp; "2e3" gives 2000, "1.5"
    // fails.
    if (!value.isFinite() || value != floor(value) || abs(value) >= 9.2E18) {
        throw DecodeFailure("not a whole number")
    }
    // The checks above guarantee an exact whole value inside the Long range.
    return value.toLong()
}

/** This element as an [Int] <= Int.MAX, or a [DecodeFailure] on a non-number/non-integer. */
internal fun JsonElement.int(): Int {
    // A literal outside Long is already rejected in wholeNumber, so only the Int range is left to
    // check; "0.0" passes as 0.
    val value = wholeNumber()
    // Range-checked, since toInt alone would wrap: 4294967296 would become 0.
    return if (value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else throw DecodeFailure("number out of range")
}

/** This element as a [ULong] <= ULong.MAX, or a [DecodeFailure] on a non-number/non-integer. */
internal fun JsonElement.uint64(): ULong {
    // Same two paths as wholeNumber, but reading into ULong so values above Long.MAX, up to
    // 18446744073709551615, stay exact.
    val literal = numberLiteral()
    // A negative literal such as "-1" fails here.
    if (jsonInteger.matches(literal)) return literal.toULongOrNull() ?: throw DecodeFailure("not a UInt64")
    val value = literal.toDouble()
    // 1.8446744073709552E19 is 2^64 as a Double, one past ULong.MAX; at or above it toULong would
    // saturate instead of failing.
    if (!value.isFinite() || value != floor(value) || value < 0.0 || value >= 1.8446744073709552E19) {
        throw DecodeFailure("not a UInt64")
    }
    return value.toULong()
}

/** This element as a [Uuid], or a [DecodeFailure] on a non-UUID wire string. */
internal fun JsonElement.uuid(): Uuid {
    // string() runs first, so a number in a UUID field fails as "expected a string" before the
    // shape check.
    val text = string()
    if (!uuidShape.matches(text)) throw DecodeFailure("not a UUID: $text")
    // The shape check accepts either case, so the uppercase form written by uuidString reads back.
    return Uuid.parse(text.lowercase())
}

// The same accessors in call form, for readers that pass the element as an argument.
@JvmName("objOf") internal fun obj(e: JsonElement): JsonObject = e.obj()
@JvmName("requiredOf") internal fun required(o: JsonObject, key: String): JsonElement = o.required(key)
@JvmName("optionalOf") internal fun optional(o: JsonObject, key: String): JsonElement? = o.optional(key)
@JvmName("stringOf") internal fun string(e: JsonElement): String = e.string()
@JvmName("boolOf") internal fun bool(e: JsonElement): Boolean = e.bool()
@JvmName("intOf") internal fun int(e: JsonElement): Int = e.int()
@JvmName("doubleOf") internal fun double(e: JsonElement): Double = e.double()
