package evvirel.archerytimer.domain.sync

/** A single-target side (A or B) or a two-target set (AB or CD). */
enum class LineLabel(val raw: String) {
    ab("AB"),
    cd("CD"),
    a("A"),
    b("B");

    /** The other label of the same kind: A and B swap, AB and CD swap. */
    val opposite: LineLabel
        get() = when (this) {
            a -> b
            b -> a
            ab -> cd
            cd -> ab
        }

    /**
     * True only for the single-target sides A and B.
     */
    val isSide: Boolean
        get() = when (this) {
            a, b -> true
            ab, cd -> false
        }

    companion object {
        /**
         * Exact, case-sensitive match on raw; unknown strings give null.
         */
        fun fromRaw(raw: String): LineLabel? = entries.firstOrNull { it.raw == raw }
    }
}
