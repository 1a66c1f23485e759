/*
 * Groups the catalog keys by screen area into nested singleton objects, each holding string
 * constants that callers pass to a lookup function, such as the localize parameter of
 * PhaseNaming.label. Each lowercase property beside a nested object returns that same object, so
 * call sites can write L.app.rest as well as L.App.rest. Nothing here holds mutable state or needs
 * calls in any order.
 */
package evvirel.archerytimer.domain.localization

/**
 * Single source of truth for localization keys.
 *
 * Every key is a nested constant holding the verbatim catalog key (`"GENERAL.chronometer"`,
 * `"MENU.shoot"`, `"APP.no_timers_found"`, …).
 */
object L {
    /**
     * The object name does not always match the key prefix. Here the prefix is GENERAL, but Phase
     * uses MENU, Action uses ALERT and SIGN, and Preset spans COUNTED, COACH and MATCH. So move a
     * key by its string, not by which object it sits in.
     */
    object General {
        /**
         * These are const val, so the Kotlin compiler inlines the string at each use site.
         * Changing a value only reaches callers that are recompiled against it.
         */
        const val chronometer = "GENERAL.chronometer"
        const val startTimer = "GENERAL.start_timer"
        const val defineParameters = "GENERAL.define_parameters"
        const val chooseSettings = "GENERAL.choose_settings"
        const val customized = "GENERAL.customized"
        const val modifyValues = "GENERAL.modify_values"
        /**
         * PhaseNaming.label uses this key as the shooting-phase heading when isHoldDrill is true.
         * For repetition 2 of 5, the line reads as the localized text plus " 2 / 5".
         */
        const val holdTime = "GENERAL.hold_time"
        const val holdTimePyramid = "GENERAL.hold_time_pyramid"
        const val improveStrength = "GENERAL.improve_strength"
        const val repetitions = "GENERAL.repetitions"
        /**
         * The property name and the key differ. Lookups depend only on the string
         * "GENERAL.second_first_letter".
         */
        const val secondSymbol = "GENERAL.second_first_letter"
        const val sounds = "GENERAL.sounds"
        const val soundsVoice = "GENERAL.sounds_voice"
        const val endSalve = "GENERAL.end_salve"
        const val reset = "GENERAL.reset"
        /**
         * The property is named resume, but the catalog key it resolves is GENERAL.play. A search
         * for "resume" in the catalog will not find it.
         */
        const val resume = "GENERAL.play"
        const val next = "GENERAL.next"
        const val parameters = "GENERAL.parameters"
        const val validParameters = "GENERAL.valid_parameters"
        const val clickToStart = "GENERAL.click_to_start"
        const val restart = "GENERAL.restart"
    }

    /**
     * A getter with no backing field that returns the General singleton. It lets call sites use
     * the lowercase form the same way as the other four areas.
     */
    val general: General get() = General

    object Phase {
        /**
         * PhaseNaming.label shows this key for the prep and rest phases when the session is not a
         * hold drill.
         */
        const val prep = "MENU.prep"
        /**
         * PhaseNaming.label uses this key for the shoot, limit and paused phases of a normal
         * session.
         */
        const val shoot = "MENU.shoot"
        const val limitTime = "MENU.limit_time"
        const val level = "MENU.level"
        const val delayBetween = "MENU.delay_between"
        const val startTime = "MENU.start_time"
    }

    val phase: Phase get() = Phase

    object Action {
        const val close = "ALERT.close"
        const val letsGo = "ALERT.lets_go"
        const val skip = "ALERT.skip"
        const val startAgain = "ALERT.start_again"
        const val startAgainAuto = "ALERT.start_again_auto"
        const val startAgainIn = "ALERT.start_again_in"
        const val start = "ALERT.start"
        const val launchSound = "ALERT.launch_sound"
        /**
         * This key is the one Action entry outside the ALERT prefix, so its catalog entry sits in
         * the SIGN section.
         */
        const val back = "SIGN.back"
    }

    val action: Action get() = Action

    object Preset {
        /**
         * The suffix _2 belongs to the catalog key itself. The lookup must use the string exactly
         * as written.
         */
        const val indoorShoot = "COUNTED.indoor_shoot_2"
        const val outdoorShoot = "COUNTED.outdoor_shoot_2"
        const val alternateShoot = "COUNTED.alternate_shoot"
        const val individual = "COACH.individual"
        const val team = "COACH.team"
        /**
         * The key is spelled "mixt" while the property is mixed. The string must keep the
         * catalog's spelling for the lookup to resolve.
         */
        const val mixed = "COACH.mixt"
        const val match = "MATCH.match"
    }

    val preset: Preset get() = Preset

    object App {
        const val pause = "APP.pause"
        const val soundSection = "APP.sound_section"
        const val timingSection = "APP.timing_section"
        const val noTimersFound = "APP.no_timers_found"
        const val viaPairedPhone = "APP.via_paired_phone"
        const val viaNetwork = "APP.via_network"
        const val enterCode = "APP.enter_code"
        const val watchLink = "APP.watch_link"
        const val pairingCodeNote = "APP.pairing_code_note"
        const val connectionLost = "APP.connection_lost"
        const val shareThisTimer = "APP.share_this_timer"
        const val controlOtherDevice = "APP.control_other_device"
        const val controlOtherDeviceNote = "APP.control_other_device_note"
        const val alreadyControlled = "APP.already_controlled"
        const val remoteControl = "APP.remote_control"
        const val connectedDevices = "APP.connected_devices"
        const val disconnect = "APP.disconnect"
        const val reconnect = "APP.reconnect"
        const val outOfSync = "APP.out_of_sync"
        const val openRemote = "APP.open_remote"
        const val devices = "APP.devices"
        const val watchCodeNote = "APP.watch_code_note"
        const val shareThisTimerNote = "APP.share_this_timer_note"
        const val searchDevices = "APP.search_devices"
        const val searching = "APP.searching"
        const val language = "APP.language"
        const val systemLanguage = "APP.system_language"
        const val errorNotAnswering = "APP.error_not_answering"
        const val errorWrongCode = "APP.error_wrong_code"
        const val errorLocalNetwork = "APP.error_local_network"
        const val errorNoNetwork = "APP.error_no_network"
        const val openSettings = "APP.open_settings"
        const val indoorIndividual = "APP.indoor_individual"
        const val errorDeviceGone = "APP.error_device_gone"
        const val errorGeneric = "APP.error_generic"
        const val watchPaired = "APP.watch_paired"
        const val watchAppInstalled = "APP.watch_app_installed"
        const val watchReachable = "APP.watch_reachable"
        const val watchSessionActive = "APP.watch_session_active"
        const val watchAlwaysOn = "APP.watch_always_on"
        const val competitionMode = "APP.competition_mode"
        const val competitionModeNote = "APP.competition_mode_note"
        const val competitionStandby = "APP.competition_standby"
        const val competitionReady = "APP.competition_ready"
        const val disconnectNote = "APP.disconnect_note"
        /**
         * PhaseNaming.label shows this key instead of MENU.prep during the prep and rest phases of
         * a hold drill.
         */
        const val rest = "APP.rest"
        const val evvirelPitch = "APP.evvirel_pitch"
        const val evvirelReviews = "APP.evvirel_reviews"
        const val download = "APP.download"
        const val leaveCompetition = "APP.leave_competition"
        const val lineGroup = "APP.line_group"
        const val lineNone = "APP.line_none"
        const val startingSide = "APP.starting_side"
        const val deviceSide = "APP.device_side"
        const val thisDevice = "APP.this_device"
        const val retypeCode = "APP.retype_code"
        const val nameRequired = "APP.name_required"
        const val randomName = "APP.random_name"
        const val competitionFinished = "APP.competition_finished"
        const val arrows = "APP.arrows"
        const val arrowsNote = "APP.arrows_note"
        const val arenaNote = "APP.arena_note"
        const val rateApp = "APP.rate_app"
        const val rateNow = "APP.rate_now"
        const val rateAppNote = "APP.rate_app_note"
        const val rateTitle = "APP.rate_title"
        const val later = "APP.later"
        const val scanWithCamera = "APP.scan_with_camera"
        const val scanQRCode = "APP.scan_qr_code"
        const val scanHint = "APP.scan_hint"
        const val cameraDenied = "APP.camera_denied"
        const val invalidLink = "APP.invalid_link"
        const val invalidLinkNote = "APP.invalid_link_note"
        const val restartCountdown = "APP.restart_countdown"
        const val restartDelay = "APP.restart_delay"
    }

    /**
     * Returns the same App object as L.App. A key added to App is therefore reachable through both
     * forms with no other change.
     */
    val app: App get() = App
}
