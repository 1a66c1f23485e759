/*
 * Holds the built-in timer presets as fixed values, plus the ID constants that other code compares
 * against. Lookups go through `all`, so a preset left out of that list cannot be found by
 * `preset(id)`. The two classifier functions compare IDs with the constants, so they answer for
 * any ID string, even one not in the catalogue.
 */
package evvirel.archerytimer.domain.presets

/**
 * The built-in preset catalogue. Titles/subtitles are catalog keys.
 */
object PresetCatalog {

    // Preset IDs. Clamp, isHoldDrill and usesLineGroups match on them.
    const val alternateID = "5"
    /**
     * The custom preset's ID, listed in editableIDs.
     */
    const val customID = "6"
    /**
     * Matched by isHoldDrill, so usesLineGroups returns false for it.
     */
    const val strengthID = "7"
    /**
     * Also a hold drill. Its preset's pyramid spec sets the number of turns, not repetitions.
     */
    const val pyramidID = "10"

    /**
     * The default preset. Its ID comes from defaultID, declared further down.
     */
    val indoorQualification = Preset(
        id = defaultID,
        titleKey = "COUNTED.indoor_shoot_2",
        subtitleKey = "COACH.individual",
        prepTime = 10, shootTime = 120, limitTime = 30,
        unusedSecondLimit = 10,
    )
    /**
     * This ID has no named constant, so the classifiers treat it as an ordinary line-group preset.
     */
    val indoorMatch = Preset(
        id = "11",
        titleKey = "APP.indoor_individual",
        subtitleKey = "",
        prepTime = 10, shootTime = 90, limitTime = 30,
        unusedSecondLimit = 10,
    )
    /**
     * Same prep and limit as the indoor qualification, but with double the shooting time.
     */
    val outdoorQualification = Preset(
        id = "3",
        titleKey = "COUNTED.outdoor_shoot_2",
        subtitleKey = "COACH.individual",
        prepTime = 10, shootTime = 240, limitTime = 30,
        unusedSecondLimit = 10,
    )
    /**
     * Shares its title key with the other outdoor presets; only the subtitle key tells them apart.
     */
    val outdoorTeam = Preset(
        id = "4",
        titleKey = "COUNTED.outdoor_shoot_2",
        subtitleKey = "COACH.team",
        prepTime = 10, shootTime = 120, limitTime = 20,
        unusedSecondLimit = 5,
    )
    val outdoorMixedTeam = Preset(
        id = "9",
        titleKey = "COUNTED.outdoor_shoot_2",
        subtitleKey = "COACH.mixt",
        prepTime = 10, shootTime = 80, limitTime = 30,
        unusedSecondLimit = 5,
    )
    /** Alternate shooting. */
    val alternate = Preset(
        id = alternateID,
        titleKey = "COUNTED.alternate_shoot",
        subtitleKey = "MATCH.match",
        prepTime = 0, shootTime = 20, limitTime = 5, breakTime = 0,
        repetitions = 6,
    )
    /** Static strength preset. */
    val strength = Preset(
        id = strengthID,
        titleKey = "GENERAL.hold_time",
        subtitleKey = "GENERAL.improve_strength",
        prepTime = 10, shootTime = 10, limitTime = 3, breakTime = 10,
        repetitions = 10,
        editor = PresetEditor.strength,
    )
    /** Strength hold as a pyramid. */
    val strengthPyramid = Preset(
        id = pyramidID,
        titleKey = "GENERAL.hold_time_pyramid",
        subtitleKey = "GENERAL.improve_strength",
        prepTime = 10, shootTime = 10, limitTime = 3, breakTime = 10,
        repetitions = 7,
        editor = PresetEditor.pyramid,
        pyramid = PyramidSpec(levels = 4, step = 5, start = 5),
    )
    val custom = Preset(
        id = customID,
        titleKey = "GENERAL.customized",
        subtitleKey = "GENERAL.modify_values",
        prepTime = 10, shootTime = 120, limitTime = 30,
        editor = PresetEditor.custom,
        unusedSecondLimit = 10,
    )

    /** All built-in presets. */
    val all: List<Preset> = listOf(
        indoorQualification, indoorMatch, outdoorQualification, outdoorTeam, outdoorMixedTeam,
        alternate, strength, strengthPyramid, custom,
    )

    /**
     * As a const, this is inlined at compile time, so indoorQualification gets "1" even though it
     * is built before this line.
     */
    const val defaultID = "1"

    /** IDs of the editable presets. */
    val editableIDs: List<String> = listOf(customID, strengthID, pyramidID, alternateID)

    /**
     * A linear search of `all` that returns the first match, or null for an unknown ID.
     */
    fun preset(id: String): Preset? = all.find { it.id == id }

    /** Hold drills (strength modes). */
    fun isHoldDrill(id: String): Boolean = id == strengthID || id == pyramidID

    /**
     * Line groups apply to every preset except the alternate drill and the hold drills.
     */
    fun usesLineGroups(id: String): Boolean = id != alternateID && !isHoldDrill(id)
}
