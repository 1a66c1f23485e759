/*
 * Pairs a current count with a total; neither is range-checked.
 */
package evvirel.archerytimer.domain.sync

data class Repetition(val current: Int, val total: Int)
