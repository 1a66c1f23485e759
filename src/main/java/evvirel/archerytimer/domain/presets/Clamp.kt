package evvirel.archerytimer.domain.presets

import kotlin.math.max
import kotlin.math.min

/**
 * Legal value ranges for preset timing settings.
 */
object Clamp {
    val prep: IntRange = 0..600
    val shoot: IntRange = 1..3600
    val rest: IntRange = 0..600
    val repetitions: IntRange = 1..99
    val restartDelay: IntRange = 0..600
    val pyramidLevels: IntRange = 1..12
    val pyramidStep: IntRange = 1..60
    val pyramidStart: IntRange = 1..120
    val arrows: IntRange = 1..12

    /** Turn counts for the alternate drill: two turns per arrow. */
    val alternateTurns: IntRange = (arrows.first * 2)..(arrows.last * 2)

    /**
     * Below the range gives first and above gives last, e.g. apply(700, 0..600) = 600. The range
     * must not be empty.
     */
    fun apply(value: Int, range: IntRange): Int = min(max(value, range.first), range.last)

    /**
     * A preset with every field clamped to its legal range (and the repetition count
     * forced even for the alternate drill).
     */
    fun apply(to: Preset): Preset {
        var p = to
        p = p.copy(prepTime = apply(p.prepTime, prep))
        p = p.copy(shootTime = apply(p.shootTime, shoot))
        // Must follow the shoot clamp so the limit never exceeds the clamped shoot time. With
        // shoot 5000, shoot becomes 3600 and the limit stays within 0..3600.
        p = p.copy(limitTime = apply(p.limitTime, 0..p.shootTime))
        p = p.copy(breakTime = apply(p.breakTime, rest))
        p = p.copy(repetitions = apply(p.repetitions, repetitions))
        p.pyramid?.let {
            p = p.copy(
                pyramid = PyramidSpec(
                    levels = apply(it.levels, pyramidLevels),
                    step = apply(it.step, pyramidStep),
                    start = apply(it.start, pyramidStart),
                ),
            )
        }
        // Hold drills: the prep time follows the break time.
        if (p.editor == PresetEditor.strength || p.editor == PresetEditor.pyramid) {
            // Runs after the break clamp, so the copied value is already within 0..600, the same
            // span as prep.
            p = p.copy(prepTime = p.breakTime)
        }
        // Alternate drill: timings come from the catalogue and the turn count is forced even.
        if (p.id == PresetCatalog.alternateID) {
            // Runs last and overwrites the timings, editor and pyramid set above.
            p = pinAlternate(p)
        }
        return p
    }

    private fun pinAlternate(p: Preset): Preset {
        val base = PresetCatalog.alternate
        // Integer division rounds odd counts down, so 7 becomes 6. A count of 1 gives 0, which
        // alternateTurns (2..24) raises to 2.
        val even = (p.repetitions / 2) * 2
        return p.copy(
            prepTime = base.prepTime,
            shootTime = base.shootTime,
            limitTime = base.limitTime,
            breakTime = base.breakTime,
            repetitions = apply(even, alternateTurns),
            editor = base.editor,
            pyramid = null,
        )
    }
}
