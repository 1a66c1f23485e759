package evvirel.archerytimer.domain.sync

import evvirel.archerytimer.domain.presets.Preset

import java.nio.charset.CharacterCodingException

/**
 * Top-level encode/decode of the wire JSON.
 *
 * Decoding returns `null` when the payload is unrecognized or malformed, so a receiver treats it
 * as a no-op without crashing.
 *
 * **Legacy wall-clock dates.** [legacyDate] parses an ISO-8601 date string. It is exposed as a
 * helper rather than wired into [decode].
 */
object SyncCoding {
    val commandEnvelope: PayloadCodec<CommandEnvelope> = PayloadCodec(
        encode = WireCodec::commandEnvelope,
        decode = WireCodec::commandEnvelope,
    )
    val timerSnapshot: PayloadCodec<TimerSnapshot> = PayloadCodec(
        encode = WireCodec::timerSnapshot,
        decode = WireCodec::timerSnapshot,
    )
    val clockProbe: PayloadCodec<ClockProbe> = PayloadCodec(
        encode = WireCodec::clockProbe,
        decode = WireCodec::clockProbe,
    )
    val timerConfiguration: PayloadCodec<TimerConfiguration> = PayloadCodec(
        encode = WireCodec::timerConfiguration,
        decode = WireCodec::timerConfiguration,
    )
    val lineAssignment: PayloadCodec<LineAssignment> = PayloadCodec(
        encode = WireCodec::lineAssignment,
        decode = WireCodec::lineAssignment,
    )
    val preset: PayloadCodec<Preset> = PayloadCodec(
        encode = WireCodec::preset,
        decode = WireCodec::preset,
    )

    /**
     * Bytes are the UTF-8 form of encodeToString, so decode(bytes) and decode(text) read the same
     * payload.
     */
    fun encode(message: SyncMessage): ByteArray = encodeToString(message).encodeToByteArray()
    fun encodeToString(message: SyncMessage): String = SwiftJson.write(WireCodec.message(message))

    fun decode(bytes: ByteArray): SyncMessage? {
        // Strict UTF-8: a payload that is not well-formed UTF-8 has no decodable string form.
        val text = try {
            // Without the flag, invalid bytes would turn into replacement characters and the
            // altered text could still parse as a message.
            bytes.decodeToString(throwOnInvalidSequence = true)
        } catch (e: CharacterCodingException) {
            // A non-UTF-8 payload coerces to a no-op (null) like any undecodable payload.
            return null
        }
        return decode(text)
    }

    /**
     * Malformed JSON or a DecodeFailure during reading yields null rather than an exception.
     */
    fun decode(text: String): SyncMessage? = decodeOrNull(text) { WireCodec.message(it) }

    /** A legacy ISO-8601 wall-clock instant. */
    fun legacyDate(text: String): WallTime? = Iso8601.parse(text)
}
