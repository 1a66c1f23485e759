/*
 * Bundles the settings carried by `SyncMessage.configure`; among the trailing fields only `sentAt`
 * has no default, so every construction must supply it.
 */
package evvirel.archerytimer.domain.sync

import evvirel.archerytimer.domain.presets.Preset

data class TimerConfiguration(
    val preset: Preset,
    val autoRestart: Boolean,
    val soundsEnabled: Boolean,
    val voiceCountdownEnabled: Boolean,
    val competitionMode: Boolean = false,
    val language: String? = null,
    val sentAt: WallTime,
    val autoRestartDelay: Int = 0
)
