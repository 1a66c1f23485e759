/*
 * Tests the pairing link format and the rules for pairing codes and device names.
 * PairingLink.toUrl writes the fields as key=value pairs in the fragment after a fixed origin and
 * path, and parse reads them back. toAppUrl gives another form that parses to the same link. parse
 * rejects the whole link when the origin, version, id or percent-escaping is wrong, but drops
 * single optional fields that do not fit.
 */
package evvirel.archerytimer.domain.sync

import kotlin.random.Random
import kotlin.uuid.Uuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PairingTest {
    private val family = "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67"
    private val id = "123E4567-E89B-12D3-A456-426614174000"
    /**
     * The fixed prefix that every test URL extends, with the id in upper case.
     */
    private val base = "https://pairing-links.example/l#v=1&id=$id"

    @Test
    fun `a link round-trips through its URL and the app's`() {
        val link = PairingLink(
            Uuid.parse(id.lowercase()), code = "0420", host = "127.0.0.1", port = 7010,
            name = "  Ligne é $family ", kind = PeerDescriptor.Kind.iPad,
        )
        val url = link.toUrl()
        // The name is percent-encoded from its UTF-8 bytes, with spaces as %20, and is written
        // without its surrounding spaces.
        assertEquals(
            "$base&c=0420&h=127.0.0.1&p=7010&n=Ligne%20%C3%A9%20%F0%9F%91%A8%E2%80%8D%F0%9F%91%A9%E2%80%8D%F0%9F%91%A7&k=iPad",
            url,
        )
        // Because toUrl trims the name, the parsed link equals a copy with the trimmed name, not
        // the original link.
        assertEquals(link.copy(name = "Ligne é $family"), PairingLink.parse(url))
        // toAppUrl is a second form that parses to the same value.
        assertEquals(PairingLink.parse(url), PairingLink.parse(link.toAppUrl()))
    }

    @Test
    fun `parse drops what is unusable and keeps the first of a repeated key`() {
        // Scheme and host match regardless of case, and none of these stops parsing: the letter in
        // c, the leading zero in p, the blank n, the unknown k value or the extra key x.
        val link = PairingLink.parse("HTTPS://Pairing-Links.example/l#v=1&id=$id&c=12a4&h=127.0.0.1&p=080&n=%20&k=toaster&x=1")!!
        // The expected link carries only the id and kind unknown, so host is not kept here either.
        assertEquals(PairingLink(Uuid.parse(id.lowercase()), kind = PeerDescriptor.Kind.unknown), link)
        // When a key repeats, its first value wins.
        assertEquals("1111", PairingLink.parse("$base&c=1111&c=2222")!!.code)
    }

    @Test
    fun `parse refuses another origin, version or id, and a bad escape`() {
        // Each of these is refused as a whole: a different origin, version 2, a malformed id, an
        // escape that decodes to invalid UTF-8, a non-hex escape, and fields sent as a query
        // instead of a fragment.
        assertNull(PairingLink.parse("https://elsewhere.example/l#v=1&id=$id"))
        assertNull(PairingLink.parse(base.replace("v=1", "v=2")))
        assertNull(PairingLink.parse(base.replace(id, "1234")))
        assertNull(PairingLink.parse("$base&n=%FF"))
        assertNull(PairingLink.parse("$base&n=%G1"))
        assertNull(PairingLink.parse(base.replace("#", "?")))
    }

    @Test
    fun `a pairing code is four numbers`() {
        assertTrue(PairingCode.isValid("0420"))
        assertTrue(PairingCode.isValid("\u0660\u0664\u0662\u0660"))
        // Three digits, or any letter, makes a code invalid.
        assertFalse(PairingCode.isValid("042"))
        assertFalse(PairingCode.isValid("04a0"))
        // A Random whose every draw is zero pins the code to its lowest value, which make pads to
        // four characters.
        val zeros = object : Random() {
            override fun nextBits(bitCount: Int) = 0
        }
        assertEquals("0000", PairingCode.make(zeros))
    }

    @Test
    fun `a device name is trimmed to whole grapheme clusters`() {
        val three = family + "\uD83C\uDDEB\uD83C\uDDF7" + "e\u0301"
        // Surrounding whitespace is removed and ten repeats are cut to eight, so the length limit
        // lands on a whole cluster boundary and never splits one.
        assertEquals(three.repeat(8), DeviceName.trimmed("\n\u2003${three.repeat(10)}\u0085"))
        assertFalse(DeviceName.isValid(" \t\u00A0\n"))
    }
}
