/*
 * Groups a surface's line change-over callbacks: two queries and two actions, with hasHalves
 * defaulting to false.
 */
package evvirel.archerytimer.application

/** The line change-over a surface can offer. */
class LineChangeover(
    val hasHalves: () -> Boolean = { false },
    val owes: () -> Boolean,
    val handOver: () -> Unit,
    val startOver: () -> Unit
) {
    companion object {
        /**
         * Reports no halves and nothing owed; both actions do nothing.
         */
        val none = LineChangeover(
            owes = { false },
            handOver = {},
            startOver = {}
        )
    }
}
