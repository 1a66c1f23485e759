package evvirel.archerytimer.domain.presets

/** Progressive time budgets for a pyramid drill. */
object Pyramid {

    /**
     * Builds the series `start, start+step, …` for [levels] steps, followed
     * by the same values descending again (the peak appears once).
     */
    fun build(levels: Int, step: Int, start: Int): List<Int> {
        // A non-positive level count yields an empty plan, which the lookups below answer with
        // their fallback.
        if (levels <= 0) return emptyList()
        val up = (0 until levels).map { start + it * step }
        // Dropping the last rising value keeps the peak once, e.g. levels 3, step 10, start 30
        // gives 30, 40, 50, 40, 30.
        return up + up.dropLast(1).reversed()
    }

    // -- Per-arrow lookups used by the running timer. Indices are clamped
    // into range and an empty plan falls back to the given value.

    fun shootSeconds(at: Int, times: List<Int>, fallback: Int): Int =
        if (times.isEmpty()) fallback
        else times[minOf(maxOf(at, 0), times.size - 1)]

    fun restSeconds(at: Int, times: List<Int>, fallback: Int): Int {
        if (times.isEmpty()) return fallback
        // Out-of-range indices clamp to the first or last entry.
        val i = minOf(maxOf(at, 0), times.size - 1)
        // The first arrow has no previous entry, so the fallback is used.
        return if (i > 0) times[i - 1] else fallback
    }
}
