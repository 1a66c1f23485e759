/*
 * StoredSettings keeps every user preference as one immutable value, with a default for each
 * field. encode builds a JsonObject in json() and hands it to SwiftJson.write. decode goes the
 * other way: it runs decodeOrNull, and the private decode then builds a new instance by reading
 * each key through decodeValue, using the matching field of the default instance as the fallback.
 * activePreset resolves the selection by checking edited presets first, then the catalog.
 */
package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.presets.Clamp
import evvirel.archerytimer.domain.presets.Preset
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.sync.DecodeFailure
import evvirel.archerytimer.domain.sync.KnownCode
import evvirel.archerytimer.domain.sync.SwiftJson
import evvirel.archerytimer.domain.sync.WallTime
import evvirel.archerytimer.domain.sync.WireCodec
import evvirel.archerytimer.domain.sync.bool
import evvirel.archerytimer.domain.sync.decodeOrNull
import evvirel.archerytimer.domain.sync.double
import evvirel.archerytimer.domain.sync.int
import evvirel.archerytimer.domain.sync.obj
import evvirel.archerytimer.domain.sync.optional
import evvirel.archerytimer.domain.sync.required
import evvirel.archerytimer.domain.sync.string
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Every user preference, serialized together.
 *
 * Per-field decoding: each field falls back to its default when the key is
 * missing, null, or malformed.
 */
data class StoredSettings(
    val selectedPresetID: String = PresetCatalog.defaultID,
    val soundsEnabled: Boolean = true,
    val voiceCountdownEnabled: Boolean = true,
    val autoRestart: Boolean = false,
    val autoRestartDelay: Int = 0,
    val language: String? = null,
    val sharesTimer: Boolean = false,
    val pairingCode: String? = null,
    val knownCodes: Map<String, KnownCode> = emptyMap(),
    val editedPresets: Map<String, Preset> = emptyMap(),
    val competitionMode: Boolean = false,
    val deviceName: String? = null,
) {
    /** The active preset: an edited one first, then the catalog, then indoor qualification. */
    val activePreset: Preset
        get() = editedPresets[selectedPresetID]
            ?: PresetCatalog.preset(selectedPresetID)
            ?: PresetCatalog.indoorQualification

    /** Hold time of 500 ms. */
    val zeroHold: Duration get() = 500.toDuration(DurationUnit.MILLISECONDS)

    /** Serializes these settings to JSON text. */
    fun encode(): String = SwiftJson.write(json())

    /**
     * These key strings must match the keys read in decode exactly; if one side is renamed, that
     * field silently decodes to its default.
     */
    private fun json(): JsonObject = buildJsonObject {
        put("selectedPresetID", selectedPresetID)
        put("soundsEnabled", soundsEnabled)
        put("voiceCountdownEnabled", voiceCountdownEnabled)
        put("autoRestart", autoRestart)
        put("autoRestartDelay", autoRestartDelay)
        // A null language is left out rather than written as JSON null; decode treats a missing
        // key as its null fallback, so the round trip keeps null.
        language?.let { put("language", it) }
        put("sharesTimer", sharesTimer)
        pairingCode?.let { put("pairingCode", it) }
        put(
            "knownCodes",
            buildJsonObject {
                // Each device key maps to an object with code and savedAt; savedAt is written as a
                // number of seconds, which decode turns back through WallTime.sinceReferenceDate.
                knownCodes.forEach { (device, known) ->
                    put(
                        device,
                        buildJsonObject {
                            put("code", known.code)
                            put("savedAt", known.savedAt.secondsSinceReferenceDate)
                        },
                    )
                }
            },
        )
        put(
            "editedPresets",
            buildJsonObject {
                // The same WireCodec.preset name serializes each edited preset here and parses it
                // in decode, keyed by preset id.
                editedPresets.forEach { (id, preset) -> put(id, WireCodec.preset(preset)) }
            },
        )
        put("competitionMode", competitionMode)
        deviceName?.let { put("deviceName", it) }
    }

    companion object {
        /**
         * This instance is built once and supplies every fallback in decode, so changing a
         * constructor default also changes what a malformed field decodes to.
         */
        val default = StoredSettings()

        /** Decodes settings with per-field fallbacks; null if the text can't be decoded. */
        fun decode(text: String): StoredSettings? =
            decodeOrNull(text) { decode(it) }

        @Suppress("detekt:TooGenericThrowers")
        private fun decode(element: JsonElement): StoredSettings {
            // obj is called outside decodeValue, so any exception it raises is not caught in this
            // function and passes up to decodeOrNull.
            val o = obj(element)
            val d = default
            // autoRestartDelay is clamped with Clamp.restartDelay after decoding or falling back,
            // so a stored value is always bounded by that range before use.
            return StoredSettings(
                selectedPresetID = decodeValue(o, "selectedPresetID", d.selectedPresetID) { string(it) },
                soundsEnabled = decodeValue(o, "soundsEnabled", d.soundsEnabled) { bool(it) },
                voiceCountdownEnabled = decodeValue(o, "voiceCountdownEnabled", d.voiceCountdownEnabled) { bool(it) },
                autoRestart = decodeValue(o, "autoRestart", d.autoRestart) { bool(it) },
                autoRestartDelay = decodeValue(o, "autoRestartDelay", d.autoRestartDelay) { int(it) }
                    .let { Clamp.apply(it, Clamp.restartDelay) },
                language = decodeValue(o, "language", null) { string(it) },
                sharesTimer = decodeValue(o, "sharesTimer", d.sharesTimer) { bool(it) },
                pairingCode = decodeValue(o, "pairingCode", null) { string(it) },
                knownCodes = decodeValue(o, "knownCodes", d.knownCodes) { map ->
                    obj(map).mapValues { (_, value) ->
                        val known = obj(value)
                        // If any one entry lacks code or savedAt and this throws DecodeFailure or
                        // IllegalArgumentException, the exception leaves mapValues, and
                        // decodeValue returns the empty default map for the whole field, not a map
                        // missing just that entry.
                        KnownCode(
                            code = string(required(known, "code")),
                            savedAt = WallTime.sinceReferenceDate(double(required(known, "savedAt"))),
                        )
                    }
                },
                editedPresets = decodeValue(o, "editedPresets", d.editedPresets) { map ->
                    obj(map).mapValues { (_, value) -> WireCodec.preset(value) }
                },
                competitionMode = decodeValue(o, "competitionMode", d.competitionMode) { bool(it) },
                deviceName = decodeValue(o, "deviceName", null) { string(it) },
            )
        }

        /**
         * Decode one field, tolerating absence and local malformation.
         */
        private fun <T> decodeValue(
            o: JsonObject,
            key: String,
            fallback: T,
            read: (JsonElement) -> T?,
        ): T =
            try {
                // Both a missing key and a read that yields null lead to the fallback; for
                // example, an absent soundsEnabled decodes to true.
                val element = optional(o, key)
                if (element == null) fallback else (read(element) ?: fallback)
            } catch (_: DecodeFailure) {
                // A malformed individual field shouldn't reset the whole file
                fallback
            } catch (_: IllegalArgumentException) {
                // Only these two exception types are caught; any other exception thrown by read
                // escapes decodeValue and the whole decode.
                fallback
            }
    }
}
