package evvirel.archerytimer.domain.sync

import kotlin.math.max

/**
 * Pure helpers for alternating-line mode. The side a starter is up on
 * alternates with the parity of the iteration; a manually set role never
 * changes.
 */
object AlternatingLine {

    /** The side a line starter is up on at this iteration, or null when the starter is missing or not a side. */
    fun side(starter: LineLabel?, iteration: Int): LineLabel? {
        if (starter == null || !starter.isSide) return null
        // Negative iterations clamp to 0. Even iterations give the starter and odd ones the
        // opposite, so iteration 3 with starter A gives A's opposite.
        val flips = max(0, iteration) % 2 == 0
        return if (flips) starter else starter.opposite
    }

    /** The standing as it should be shown: a manual sticky value wins, otherwise the derived side. */
    fun label(assignment: LineAssignment?, iteration: Int): LineLabel? =
        assignment?.let { it.role ?: side(it.starter, iteration) }

    /** Whether this competitor is up to shoot right now. */
    fun isUpNext(assignment: LineAssignment?, iteration: Int, isAlternate: Boolean, isIdle: Boolean): Boolean {
        if (!isIdle || !isAlternate || assignment == null) return false
        // Only a manually set role counts; a starter alone never makes anyone up.
        val mine = assignment.role ?: return false
        if (!mine.isSide) return false
        val up = side(assignment.starter, iteration) ?: return false
        return mine == up
    }

    /**
     * Whether this competitor has shot all planned repetitions.
     */
    fun hasShotOut(assignment: LineAssignment?, iteration: Int, repetitions: Int, isAlternate: Boolean): Boolean {
        // Zero or negative repetitions never count as shot out.
        if (!isAlternate || repetitions <= 0 || assignment == null) return false
        val mine = assignment.role ?: return false
        if (!mine.isSide) return false
        val up = side(assignment.starter, iteration) ?: return false
        // The side not currently up counts one more than the iteration.
        val myTally = if (up == mine) iteration else iteration + 1
        return myTally >= repetitions
    }

    /** Whether this competitor is waiting while the other side shoots. */
    fun standsBy(assignment: LineAssignment?, iteration: Int, isAlternate: Boolean, isActive: Boolean): Boolean {
        if (!isActive || !isAlternate || assignment == null) return false
        val mine = assignment.role ?: return false
        if (!mine.isSide) return false
        val up = side(assignment.starter, iteration) ?: return false
        return mine != up
    }
}
