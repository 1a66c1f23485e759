/*
 * Pairs an encoder with a decoder for each sync payload, and the two top-level message functions
 * pick the kind key and hand the payload to the matching pair. Decoders read each object through
 * required and optional lookups plus typed accessors, so a missing required key or a wrong type
 * aborts the whole message. Fields that are null are left out on write and read back as null, so
 * nulls survive a round trip. A few fields take defaults on read instead. The private extensions
 * at the end fix the wire form of ids, generations and times for every encoder.
 */
package evvirel.archerytimer.domain.sync

import evvirel.archerytimer.domain.presets.Preset
import evvirel.archerytimer.domain.presets.PresetEditor
import evvirel.archerytimer.domain.presets.PyramidSpec
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction
import kotlin.uuid.Uuid
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Encodes sync messages to JSON and decodes them back. A message is an object holding exactly
 * one of the six kind keys, whose value wraps the payload under "_0". Dates go out as numbers
 * and are read back from either a number or an ISO-8601 string; anything malformed is a
 * [DecodeFailure], except a corrupt line-label letter, which reads as absent.
 */
object WireCodec {
    /**
     * Decoding looks only for these names. A new message kind must be added here and to both when
     * blocks, because the decoder's else branch turns any unlisted match into display.
     */
    private val kinds = listOf("command", "configure", "snapshot", "probe", "probeReply", "display")

    fun message(message: SyncMessage): JsonObject {
        // Each kind string here must equal its entry in kinds, or the decoder will not find the
        // message.
        val (kind, payload) = when (message) {
            is SyncMessage.command -> "command" to commandEnvelope(message.envelope)
            is SyncMessage.configure -> "configure" to timerConfiguration(message.configuration)
            is SyncMessage.snapshot -> "snapshot" to timerSnapshot(message.snapshot)
            is SyncMessage.probe -> "probe" to clockProbe(message.probe)
            is SyncMessage.probeReply -> "probeReply" to clockProbe(message.probe)
            is SyncMessage.display -> "display" to lineAssignment(message.assignment)
        }
        // For example, a probe encodes as {"probe":{"_0":{"id":…,"t0":…}}}.
        return buildJsonObject { put(kind, buildJsonObject { put("_0", payload) }) }
    }

    fun message(element: JsonElement): SyncMessage {
        val root = obj(element)
        // Keys outside the six are ignored, so {"probe":…,"extra":1} still decodes.
        // {"probe":…,"display":…} fails because two kinds are found.
        val present = kinds.filter { it in root }
        if (present.size != 1) throw DecodeFailure("expected exactly one message kind, found $present")
        val kind = present.single()
        // The kind's value must be an object holding "_0". Any other keys inside it are ignored.
        val payload = obj(root.getValue(kind)).required("_0")
        // The else branch can only be reached by "display", since kind came from kinds and the
        // other five names are handled above.
        return when (kind) {
            "command" -> SyncMessage.command(commandEnvelope(payload))
            "configure" -> SyncMessage.configure(timerConfiguration(payload))
            "snapshot" -> SyncMessage.snapshot(timerSnapshot(payload))
            "probe" -> SyncMessage.probe(clockProbe(payload))
            "probeReply" -> SyncMessage.probeReply(clockProbe(payload))
            else -> SyncMessage.display(lineAssignment(payload))
        }
    }

    fun commandEnvelope(value: CommandEnvelope): JsonObject = buildJsonObject {
        put("id", value.id.wire())
        put("command", value.command.raw)
        // expectedGeneration, startAt and remaining are written only when set, and the decoder
        // reads their absence back as null.
        value.expectedGeneration?.let { put("expectedGeneration", it.wire()) }
        put("sentAt", value.sentAt.wire())
        value.startAt?.let { put("startAt", it.wire()) }
        value.remaining?.let { put("remaining", it) }
    }

    fun commandEnvelope(element: JsonElement): CommandEnvelope {
        val o = obj(element)
        // An unrecognised command string fails the decode instead of falling back to a default
        // command.
        return CommandEnvelope(
            id = o.required("id").uuid(),
            command = o.required("command").string().let { ControlCommand.fromRaw(it) ?: throw DecodeFailure("unknown command $it") },
            expectedGeneration = o.optional("expectedGeneration")?.uint64(),
            startAt = o.optional("startAt")?.wireDate(),
            remaining = o.optional("remaining")?.double(),
            sentAt = o.required("sentAt").wireDate(),
        )
    }

    fun timerSnapshot(value: TimerSnapshot): JsonObject = buildJsonObject {
        value.hostSessionID?.let { put("hostSessionID", it.wire()) }
        // The generation goes through ULong.wire as an unquoted number and is read back with
        // uint64().
        put("generation", value.generation.wire())
        put("phase", value.phase.raw)
        put("presetID", value.presetID)
        put("presetTitle", value.presetTitle)
        put("iteration", value.iteration)
        put("repetitions", value.repetitions)
        put("isAlternate", value.isAlternate)
        // Actions go out as their raw strings, kept in list order.
        put("actions", buildJsonArray { value.actions.forEach { add(JsonPrimitive(it.raw)) } })
        value.remaining?.let { put("remaining", it) }
        put("capturedAt", value.capturedAt.wire())
    }

    fun timerSnapshot(element: JsonElement): TimerSnapshot {
        val o = obj(element)
        // A single unknown phase number or action string rejects the whole snapshot. Only
        // hostSessionID and remaining may be missing.
        return TimerSnapshot(
            hostSessionID = o.optional("hostSessionID")?.uuid(),
            generation = o.required("generation").uint64(),
            phase = o.required("phase").int().let { TimerPhase.fromRaw(it) ?: throw DecodeFailure("unknown phase $it") },
            presetID = o.required("presetID").string(),
            presetTitle = o.required("presetTitle").string(),
            iteration = o.required("iteration").int(),
            repetitions = o.required("repetitions").int(),
            isAlternate = o.required("isAlternate").bool(),
            actions = o.required("actions").array().map { it.string().let { raw -> TimerAction.fromRaw(raw) ?: throw DecodeFailure("unknown action $raw") } },
            remaining = o.optional("remaining")?.double(),
            capturedAt = o.required("capturedAt").wireDate(),
        )
    }

    fun clockProbe(value: ClockProbe): JsonObject = buildJsonObject {
        put("id", value.id.wire())
        // t0 is always present, while t1 and t2 are added only when set. Probe and probeReply
        // share this shape and differ only in the wrapper key.
        put("t0", value.t0.wire())
        value.t1?.let { put("t1", it.wire()) }
        value.t2?.let { put("t2", it.wire()) }
    }

    fun clockProbe(element: JsonElement): ClockProbe {
        val o = obj(element)
        return ClockProbe(
            id = o.required("id").uuid(),
            t0 = o.required("t0").wireDate(),
            t1 = o.optional("t1")?.wireDate(),
            t2 = o.optional("t2")?.wireDate(),
        )
    }

    fun timerConfiguration(value: TimerConfiguration): JsonObject = buildJsonObject {
        put("preset", preset(value.preset))
        put("autoRestart", value.autoRestart)
        // The delay is written only when it is positive, and the decoder treats a missing delay as
        // 0. So a delay of -5 is omitted and reads back as 0.
        if (value.autoRestartDelay > 0) put("autoRestartDelay", value.autoRestartDelay)
        put("soundsEnabled", value.soundsEnabled)
        put("voiceCountdownEnabled", value.voiceCountdownEnabled)
        put("competitionMode", value.competitionMode)
        value.language?.let { put("language", it) }
        put("sentAt", value.sentAt.wire())
    }

    fun timerConfiguration(element: JsonElement): TimerConfiguration {
        val o = obj(element)
        // competitionMode defaults to false and language to null when absent. Every other field
        // here is required.
        return TimerConfiguration(
            preset = preset(o.required("preset")),
            autoRestart = o.required("autoRestart").bool(),
            autoRestartDelay = o.optional("autoRestartDelay")?.int() ?: 0,
            soundsEnabled = o.required("soundsEnabled").bool(),
            voiceCountdownEnabled = o.required("voiceCountdownEnabled").bool(),
            competitionMode = o.optional("competitionMode")?.bool() ?: false,
            language = o.optional("language")?.string(),
            sentAt = o.required("sentAt").wireDate(),
        )
    }

    fun lineAssignment(value: LineAssignment): JsonObject = buildJsonObject {
        // Role and starter are left out when null.
        value.role?.let { put("role", it.raw) }
        value.starter?.let { put("starter", it.raw) }
        put("sentAt", value.sentAt.wire())
    }

    fun lineAssignment(element: JsonElement): LineAssignment {
        val o = obj(element)
        // A line-label letter is optional, and a corrupt one reads as absent, not as rejection.
        // Only the timestamp is required.
        fun letter(key: String): LineLabel? =
            try { o.optional(key)?.string()?.let(LineLabel.Companion::fromRaw) } catch (e: DecodeFailure) { null }
        // Only the sentAt lookup sits outside the catch, so a bad or missing timestamp still
        // rejects the assignment.
        return LineAssignment(role = letter("role"), starter = letter("starter"), sentAt = o.required("sentAt").wireDate())
    }

    fun preset(value: Preset): JsonObject = buildJsonObject {
        put("id", value.id)
        put("titleKey", value.titleKey)
        put("subtitleKey", value.subtitleKey)
        put("prepTime", value.prepTime)
        put("shootTime", value.shootTime)
        put("limitTime", value.limitTime)
        put("breakTime", value.breakTime)
        put("repetitions", value.repetitions)
        put("editor", value.editor.raw)
        // The pyramid is a nested object. Once its key is present, the decoder requires all three
        // of levels, step and start.
        value.pyramid?.let { pyramid -> put("pyramid", buildJsonObject {
            put("levels", pyramid.levels); put("step", pyramid.step); put("start", pyramid.start)
        }) }
        // unusedSecondLimit is written only when set and comes back as null otherwise.
        value.unusedSecondLimit?.let { put("unusedSecondLimit", it) }
    }

    fun preset(element: JsonElement): Preset {
        val o = obj(element)
        return Preset(
            id = o.required("id").string(),
            titleKey = o.required("titleKey").string(),
            subtitleKey = o.required("subtitleKey").string(),
            prepTime = o.required("prepTime").int(),
            shootTime = o.required("shootTime").int(),
            limitTime = o.required("limitTime").int(),
            breakTime = o.required("breakTime").int(),
            repetitions = o.required("repetitions").int(),
            editor = o.required("editor").string().let { PresetEditor.fromRaw(it) ?: throw DecodeFailure("unknown editor $it") },
            pyramid = o.optional("pyramid")?.let { pyramid ->
                val p = obj(pyramid)
                // The arguments are positional, so their order must match the PyramidSpec
                // constructor: levels, step, start.
                PyramidSpec(p.required("levels").int(), p.required("step").int(), p.required("start").int())
            },
            unusedSecondLimit = o.optional("unusedSecondLimit")?.int(),
        )
    }

    /**
     * Ids travel as their string form and are read back with uuid().
     */
    private fun Uuid.wire(): String = uuidString()

    /** An unsigned 64-bit value, written as a bare JSON number so no digit is lost. */
    @OptIn(ExperimentalSerializationApi::class)
    private fun ULong.wire(): JsonPrimitive = JsonUnquotedLiteral(toString())

    /**
     * Times are written as fractional seconds, so a WallTime of 1.5 seconds goes out as the number
     * 1.5.
     */
    private fun WallTime.wire(): Double = secondsSince1970

    /** Reads a date sent either as a number of seconds or as an ISO-8601 string. */
    private fun JsonElement.wireDate(): WallTime {
        // Arrays and objects are rejected here, before any parsing.
        val text = this as? JsonPrimitive ?: throw DecodeFailure("not a date: $this")
        // A bare number such as 12.25 becomes WallTime(12.25) directly. A quoted value goes to the
        // ISO-8601 parser, and a null result from it becomes a DecodeFailure.
        if (!text.isString) return WallTime(double())
        return Iso8601.parse(text.content)
            ?: throw DecodeFailure("not a date: ${text.content}")
    }
}
