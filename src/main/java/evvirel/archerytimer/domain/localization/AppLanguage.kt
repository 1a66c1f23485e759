package evvirel.archerytimer.domain.localization

import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * The player's chosen interface language. The host reports the choice here
 * via [use].
 *
 * A null override follows the system language. An override naming a language
 * the host does not report as available is ignored.
 */
object AppLanguage {
    // The chosen override code, or null to follow the system language.
    private val chosen = AtomicReference<String?>(null)

    /**
     * The declared in-app languages: drops the `"Base"` pseudo-region and
     * orders the codes by comparing the host-supplied names with [compare],
     * which defaults to natural order.
     */
    fun codes(
        localizations: List<String>,
        name: (String) -> String,
        compare: Comparator<String> = naturalOrder(),
    ): List<String> = localizations
        .filter { it != "Base" }
        .sortedWith(Comparator { a, b -> compare.compare(name(a), name(b)) })

    /**
     * The language's own name, shown in itself (an endonym), e.g. `fr` → "Français".
     * The first letter is upper-cased because some languages write their
     * endonym in lower case (pt → "português"). Falls back to the bare code
     * when the host reports no endonym or an empty one.
     */
    fun name(of: String, endonym: (String) -> String?): String {
        val raw = endonym(of)
        // Null and empty endonyms both fall back to the code, e.g. "de" with no endonym gives
        // "De".
        val name = if (raw.isNullOrEmpty()) of else raw
        return name.replaceFirstChar { it.uppercase() }
    }

    /**
     * Chooses the app language: a [code] available per [isAvailable] becomes
     * the override; anything else — null, or an unavailable code — clears it
     * (system language).
     */
    fun use(code: String?, isAvailable: (String) -> Boolean) {
        // Null skips isAvailable and stores null. An unavailable code also stores null, which
        // clears any earlier override instead of keeping it. The single atomic set means readers
        // see either the old value or the new one.
        chosen.set(code?.takeIf(isAvailable))
    }

    /** The current override, or null to follow the system language. */
    fun getOverride(): String? = chosen.get()

    /**
     * Names the override when one is held, otherwise the system's preferred
     * language, otherwise English.
     */
    fun current(systemPreferred: String?): String = chosen.get() ?: systemPreferred ?: "en"
}
