/*
 * Tests SyncCoding, which turns each SyncMessage case into bytes or a string and back, and the
 * text layout of SwiftJson.write. A message is one JSON object keyed by its case name, holding an
 * "_0" object with the payload. decode returns null, rather than throwing, on malformed JSON,
 * mixed cases, unknown values, bad UTF-8 or out-of-range numbers. It accepts dates both as numbers
 * and as ISO-8601 strings.
 */
package evvirel.archerytimer.domain.sync

import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction
import kotlin.uuid.Uuid
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SyncCodingTest {
    /**
     * The fractional second makes every round trip keep sub-second precision.
     */
    private val at = WallTime(1_700_000_000.25)
    private val id = "123E4567-E89B-12D3-A456-426614174000"

    /**
     * Builds a raw command message by hand in the case-name and _0 nesting that decode reads.
     */
    private fun command(fields: String) = """{"command":{"_0":{"id":"$id",$fields}}}"""

    @Test
    fun `every message kind round-trips through bytes`() {
        // One value per message case; ULong.MAX_VALUE checks that all 64 bits of a generation
        // survive, and Uuid.random checks an arbitrary id.
        val messages = listOf(
            SyncMessage.command(
                CommandEnvelope(command = ControlCommand.skip, expectedGeneration = ULong.MAX_VALUE, startAt = at + 1.0, remaining = 12.5, sentAt = at),
            ),
            SyncMessage.configure(TimerConfiguration(PresetCatalog.strengthPyramid, true, false, true, true, "fr", at, 15)),
            SyncMessage.snapshot(
                TimerSnapshot(7u, TimerPhase.limit, "6", "GENERAL.customized", 1, 3, false, listOf(TimerAction.pause, TimerAction.skip), 4.2, Uuid.random(), at),
            ),
            SyncMessage.probe(ClockProbe(t0 = at)),
            SyncMessage.probeReply(ClockProbe(t0 = at, t1 = at + 0.1, t2 = at + 0.2)),
            SyncMessage.display(LineAssignment(LineLabel.a, LineLabel.b, at)),
        )
        for (message in messages) assertEquals(message, SyncCoding.decode(SyncCoding.encode(message)))
        val preset = PresetCatalog.indoorQualification
        // SyncCoding.preset is a separate codec for a preset on its own.
        assertEquals(preset, SyncCoding.preset.decode(SyncCoding.preset.encode(preset)))
    }

    @Test
    fun `malformed JSON, two kinds, an unknown command and bad UTF-8 decode to null`() {
        val probe = SyncCoding.encodeToString(SyncMessage.probe(ClockProbe(t0 = at)))
        val display = SyncCoding.encodeToString(SyncMessage.display(LineAssignment.none(at)))
        // Dropping the closing brace leaves truncated JSON.
        assertNull(SyncCoding.decode(probe.dropLast(1)))
        // Splices both objects into one that carries both a probe key and a display key, and two
        // case keys are refused.
        assertNull(SyncCoding.decode(probe.dropLast(1) + "," + display.drop(1)))
        // A well-formed command whose command name is not a known one.
        assertNull(SyncCoding.decode(command(""""command":"explode","sentAt":5""")))
        // Valid JSON that is not an object.
        assertNull(SyncCoding.decode("[]"))

        val named = SyncMessage.configure(TimerConfiguration(PresetCatalog.custom.copy(titleKey = "x"), false, true, true, sentAt = at))
        val bytes = SyncCoding.encode(named)
        // Overwrites the first 'x' byte with 0xFF, a byte that never occurs in valid UTF-8, so
        // decoding fails on the text and not on the structure.
        bytes[bytes.indexOf('x'.code.toByte())] = 0xFF.toByte()
        assertNull(SyncCoding.decode(bytes))
    }

    @Test
    fun `a date sent as an ISO-8601 string is read`() {
        val envelope = SyncCoding.decode(
            command(""""command":"start","sentAt":"2024-05-01T10:00:00.5Z","startAt":"2024-05-01T12:00:01+02:00""""),
        ) as SyncMessage.command
        // The fractional part of the ISO string is kept as .5.
        assertEquals(WallTime(1_714_557_600.5), envelope.envelope.sentAt)
        // The +02:00 offset is subtracted, so this instant lands one second past sentAt's whole
        // second.
        assertEquals(WallTime(1_714_557_601.0), envelope.envelope.startAt)
        // A time without seconds is refused, and with it the whole message.
        assertNull(SyncCoding.decode(command(""""command":"start","sentAt":"2024-05-01T10:00Z"""")))
        // legacyDate is the date-string parser on its own; a month of 13 and a space in place of T
        // both give null.
        assertNull(SyncCoding.legacyDate("2024-13-01T00:00:00Z"))
        assertNull(SyncCoding.legacyDate("2024-05-01 10:00:00Z"))
    }

    @Test
    fun `numbers are read strictly`() {
        val snapshot = SyncCoding.encodeToString(
            SyncMessage.snapshot(TimerSnapshot(3u, TimerPhase.shoot, "1", "t", 2, 4, false, emptyList(), 8.0, null, at)),
        )
        // 2e0 is read as the integer 2 because its value is whole, while 2.5 below is refused.
        assertEquals(2, (SyncCoding.decode(snapshot.replace("\"iteration\":2", "\"iteration\":2e0")) as SyncMessage.snapshot).snapshot.iteration)
        assertNull(SyncCoding.decode(snapshot.replace("\"iteration\":2", "\"iteration\":2.5")))
        // 4294967298 is 2^32 + 2, just past the 32-bit unsigned range, so it is refused.
        assertNull(SyncCoding.decode(snapshot.replace("\"iteration\":2", "\"iteration\":4294967298")))
        // generation is unsigned, so a negative value fails.
        assertNull(SyncCoding.decode(snapshot.replace("\"generation\":3", "\"generation\":-3")))
        // 8e400 overflows a Double and is refused rather than read as infinity.
        assertNull(SyncCoding.decode(snapshot.replace("\"remaining\":8", "\"remaining\":8e400")))
        // A boolean field does not accept 0.
        assertNull(SyncCoding.decode(snapshot.replace("\"isAlternate\":false", "\"isAlternate\":0")))
    }

    @Test
    fun `a corrupt line letter reads as absent`() {
        // Z is not a line letter, so role becomes null while the rest of the message still
        // decodes.
        val display = SyncCoding.decode("""{"display":{"_0":{"role":"Z","starter":"A","sentAt":5}}}""") as SyncMessage.display
        assertEquals(LineAssignment(null, LineLabel.a, WallTime(5.0)), display.assignment)
    }

    @Test
    fun `numbers and strings are laid out as SwiftJson documents`() {
        val document = buildJsonObject {
            put("whole", 1.0)
            put("small", 0.001)
            put("tiny", 1.5e-5)
            put("huge", 2e16)
            put("below", 1e16)
            put("negativeZero", -0.0)
            put("fraction", -123.45)
            put("text", "a/b\"\n")
        }
        // Whole doubles lose their fraction. Small and large magnitudes switch to an exponent with
        // a sign and at least two digits, yet 1e16 is still written in full while 2e16 is not.
        // Negative zero keeps its sign, and a slash is escaped as \/.
        assertEquals(
            """{"whole":1,"small":0.001,"tiny":1.5e-05,"huge":2e+16,"below":10000000000000000,"negativeZero":-0,""" +
                """"fraction":-123.45,"text":"a\/b\"\n"}""",
            SwiftJson.write(document),
        )
    }
}
