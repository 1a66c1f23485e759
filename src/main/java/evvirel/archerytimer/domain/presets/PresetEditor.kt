package evvirel.archerytimer.domain.presets

/**
 * Which of the Edit dialog's sections a preset shows; [raw] is its stored key.
 */
enum class PresetEditor(val raw: String) {
    none("none"),
    custom("custom"),
    strength("strength"),
    pyramid("pyramid"),
    ;

    companion object {
        /**
         * An unknown stored key gives null rather than throwing.
         */
        fun fromRaw(raw: String): PresetEditor? = entries.find { it.raw == raw }
    }
}
