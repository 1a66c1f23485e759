package evvirel.archerytimer.domain.sync

import java.nio.charset.CharacterCodingException
import kotlin.uuid.Uuid

/** A `l` universal link as a typed value. */
data class PairingLink(
    val id: Uuid,
    val code: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val name: String? = null,
    val kind: PeerDescriptor.Kind? = null,
) {
    /** The link's address. Both `h` and `p` must be present and valid. */
    val address: Pair<String, Int>?
        get() {
            val h = host?.takeIf { isIPv4(it) } ?: return null
            val p = port?.takeIf { it in PORTS } ?: return null
            return h to p
        }

    /**
     * Build the link `[WEB_BASE]#[params]`. [code] is written only when it passes [PairingCode.isValid].
     */
    fun toUrl(): String = "$WEB_BASE#${fragment()}"

    /** The same fragment under the app's own base. */
    fun toAppUrl(): String = "$APP_BASE#${fragment()}"

    private fun fragment(): String {
        val pairs = mutableListOf("v" to VERSION, "id" to uuidString(id))
        val c = code
        // An invalid code is left out of the link silently.
        if (c != null && PairingCode.isValid(c)) pairs += "c" to c
        address?.let { (h, p) ->
            pairs += "h" to h
            pairs += "p" to p.toString()
        }
        // Names are trimmed the same way parse trims them, and one that trims to empty is not
        // written.
        name?.let { DeviceName.trimmed(it).takeIf(String::isNotEmpty)?.let { v -> pairs += "n" to v } }
        kind?.let { pairs += "k" to it.raw }
        return pairs.joinToString("&") { (k, v) -> "$k=${percentEncode(v)}" }
    }

    companion object {
        const val VERSION = "1"
        const val WEB_BASE = "https://pairing-links.example/l"
        const val APP_BASE = "archerytimer://l"

        /**
         * Parse a link string. The base must be one of the two known origins and the fragment must be a
         * version-1 link with a usable `id`; anything else is `null`. Unknown parameters are ignored;
         * the first occurrence of a repeated key wins.
         */
        fun parse(text: String): PairingLink? {
            val hash = text.indexOf('#').takeIf { it >= 0 } ?: return null
            if (!isBase(text.substring(0, hash))) return null

            val params = parameters(text.substring(hash + 1)) ?: return null
            if (params["v"] != VERSION) return null
            val id = parseUuid(params["id"]) ?: return null

            val code = params["c"]?.takeIf { PairingCode.isValid(it) }
            // A bad address is dropped rather than failing the link.
            val host = params["h"]?.takeIf { isIPv4(it) }
            val port = params["p"]?.let(::parsePort)
            val dialableAddr = host != null && port != null
            val name = params["n"]?.let(DeviceName::trimmed)?.takeIf(String::isNotEmpty)
            // An unrecognised kind becomes unknown rather than dropping the key, while an absent
            // `k` stays null.
            val kind = params["k"]?.let { PeerDescriptor.Kind.fromRaw(it) ?: PeerDescriptor.Kind.unknown }

            return PairingLink(
                id = id,
                code = code,
                host = if (dialableAddr) host else null,
                port = if (dialableAddr) port else null,
                name = name,
                kind = kind,
            )
        }

        /** Both origins, compared lowercased (ASCII only) to admit a capitalised scheme or host. */
        private fun isBase(base: String): Boolean =
            base.asciiLowercase() == WEB_BASE.asciiLowercase() ||
                base.asciiLowercase() == APP_BASE.asciiLowercase()

        private fun String.asciiLowercase(): String = buildString(length) {
            // ASCII-only folding keeps the comparison independent of locale-specific case rules.
            for (c in this@asciiLowercase) append(if (c in 'A'..'Z') c + ('a' - 'A') else c)
        }

        /** Split a `k=v&k=v` fragment into decoded pairs, first occurrence winning. Null if any is malformed. */
        private fun parameters(fragment: String): Map<String, String>? {
            val dict = LinkedHashMap<String, String>()
            // An empty fragment yields no `v`, so parse returns null.
            if (fragment.isEmpty()) return dict
            for (pair in fragment.split('&')) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                // A pair with no '=' becomes a key with an empty value.
                val key = percentDecode(if (eq < 0) pair else pair.substring(0, eq)) ?: return null
                val value = percentDecode(if (eq < 0) "" else pair.substring(eq + 1)) ?: return null
                // The first occurrence wins, so "c=AB&c=CD" keeps "AB".
                dict.getOrPut(key) { value }
            }
            return dict
        }

        private val uuidPattern =
            Regex("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$")

        private fun parseUuid(raw: String?): Uuid? {
            if (raw == null || !uuidPattern.matches(raw)) return null
            // The pattern admits either case, and the text is lowercased before parsing; any parse
            // failure becomes null.
            return runCatching { Uuid.parse(raw.lowercase()) }.getOrNull()
        }

        /** Dotted IPv4, each octet one to three digits with no leading zero, in 0...255. */
        fun isIPv4(host: String): Boolean {
            val octets = host.split('.')
            if (octets.size != 4) return false
            return octets.all { octet ->
                octet.length in 1..3 &&
                    octet.all { it in '0'..'9' } &&
                    (octet.length == 1 || octet[0] != '0') &&
                    octet.toInt() <= 255
            }
        }

        private fun parsePort(raw: String): Int? {
            if (raw.isEmpty() || raw.length > 5) return null
            // Leading zeros are rejected, so "080" is refused. At most five digits keeps toInt
            // from overflowing, and "99999" still fails the range check.
            if (!raw.all { it in '0'..'9' } || raw[0] == '0') return null
            val value = raw.toInt()
            return value.takeIf { it in PORTS }
        }

        private val PORTS = 1..65535

        /**
         * Characters left bare: RFC 3986 unreserved. A space, `&`, `=` and `#` are therefore always encoded.
         */
        private fun isUnreserved(byte: Int): Boolean {
            return byte in 0x41..0x5A || byte in 0x61..0x7A || byte in 0x30..0x39 ||
                byte == 0x2D || byte == 0x2E || byte == 0x5F || byte == 0x7E
        }

        private const val HEX = "0123456789ABCDEF"

        fun percentEncode(value: String): String = buildString {
            for (byte in value.encodeToByteArray()) {
                // Bytes are signed, so masking maps them into 0..255 before hex output; 'é'
                // encodes as bytes 0xC3 0xA9, giving "%C3%A9".
                val b = byte.toInt() and 0xFF
                if (isUnreserved(b)) append(b.toChar())
                else {
                    append('%').append(HEX[b shr 4]).append(HEX[b and 0xF])
                }
            }
        }

        /** Decode `key`/`value`: `%XX` escapes, strict UTF-8. Null on a malformed escape or bad UTF-8. */
        fun percentDecode(value: String): String? {
            // With no '%', the value is returned unchanged, including any '+'.
            if ('%' !in value) return value
            val bytes = ArrayList<Byte>(value.length)

            fun appendUtf8(text: String) {
                for (b in text.encodeToByteArray()) bytes.add(b)
            }

            var i = 0
            while (i < value.length) {
                when (val c = value[i]) {
                    '%' -> {
                        val hi = value.getOrNull(i + 1)?.let(::hexValue) ?: return null
                        val lo = value.getOrNull(i + 2)?.let(::hexValue) ?: return null
                        // Escapes are collected as raw bytes so that a character spread over
                        // several escapes decodes as one; "%C3%A9" becomes "é".
                        bytes.add(((hi shl 4) or lo).toByte())
                        i += 3
                    }
                    else -> {
                        // Take one whole code point so a surrogate pair is kept together and the
                        // encoder never sees a lone half.
                        var end = i + 1
                        if (c.isHighSurrogate() && i + 1 < value.length) end = i + 2
                        appendUtf8(value.substring(i, end))
                        i = end
                    }
                }
            }
            return try {
                // Any invalid UTF-8 from escapes, such as a lone "%FF", makes the whole value
                // null, and with it the whole link.
                bytes.toByteArray().decodeToString(throwOnInvalidSequence = true)
            } catch (_: CharacterCodingException) {
                null
            }
        }

        private fun hexValue(c: Char): Int? = when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> null
        }
    }
}
