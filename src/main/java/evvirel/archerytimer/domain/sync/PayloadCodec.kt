package evvirel.archerytimer.domain.sync

import java.nio.charset.CharacterCodingException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Encodes a value as JSON text or UTF-8 bytes through [write], and decodes it back through [read].
 */
class PayloadCodec<T>(
    encode: (T) -> JsonObject,
    decode: (JsonElement) -> T?,
) {
    private val write = encode
    private val read = decode

    fun encodeToString(value: T): String = SwiftJson.write(write(value))

    /**
     * The bytes are the UTF-8 form of the JSON text, so decode(bytes) accepts whatever encode
     * produces.
     */
    fun encode(value: T): ByteArray = encodeToString(value).encodeToByteArray()

    fun decode(text: String): T? = decodeOrNull(text, read)

    /** Decode raw bytes, returning `null` on invalid UTF-8 or text that does not decode. */
    fun decode(bytes: ByteArray): T? {
        val text = try {
            // Strict decoding turns malformed bytes into null instead of passing replacement
            // characters to read.
            bytes.decodeToString(throwOnInvalidSequence = true)
        } catch (_: CharacterCodingException) {
            return null
        }
        return decode(text)
    }
}
