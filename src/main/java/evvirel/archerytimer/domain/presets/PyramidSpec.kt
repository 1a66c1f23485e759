/*
 * Stores pyramid parameters; times rebuilds the up-and-down series on every read.
 */
package evvirel.archerytimer.domain.presets

data class PyramidSpec(val levels: Int, val step: Int, val start: Int) {
    val times: List<Int> get() = Pyramid.build(levels, step, start)
}
