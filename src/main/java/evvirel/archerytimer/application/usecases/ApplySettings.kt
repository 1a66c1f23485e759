package evvirel.archerytimer.application.usecases

import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.application.TimerSession
import evvirel.archerytimer.domain.localization.AppLanguage
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.ports.WallClock
import evvirel.archerytimer.domain.presets.Preset
import evvirel.archerytimer.domain.sync.TimerConfiguration

/**
 * Application d'un changement de réglage : persistance, propagation à la
 * session, et diffusion de la configuration au pair.
 */
class ApplySettings(
    private val store: SettingsStore,
    private val session: TimerSession,
    private val clock: WallClock,
    // Seams over the locale switch, so the use cases are testable on their
    // own. Defaults wire the real AppLanguage store.
    private val useLanguage: (String?) -> Unit = { code ->
        AppLanguage.use(code) { available -> true } },
    private val currentLanguage: () -> String = { AppLanguage.current(null) },
    // Receives each changed configuration so the peers can follow it.
    private val mirror: (TimerConfiguration) -> Unit = { _ -> },
) {
    /** Mutates the settings and mirrors the change to the peers. */
    operator fun invoke(mutate: (StoredSettings) -> StoredSettings) = apply { store.update(mutate) }

    // Each write goes through apply, so the locale, the session and the peers follow it the same
    // way as invoke.
    fun select(preset: String) = apply { store.select(preset) }
    fun edit(preset: Preset) = apply { store.edit(preset) }
    fun resetToDefaults(presetID: String) = apply { store.resetToDefaults(presetID) }

    /**
     * Receiving peer: apply the full configuration frame from the sender —
     * preset, flags, and the event language while competition mode holds.
     */
    fun receive(configuration: TimerConfiguration) {
        // Adopt or release the imposed language first so apply() rebuilds the
        // local UI under the sender's language when it holds and under this
        // peer's own choice once the event ends. Kept outside store.update.
        store.imposeLanguage(if (configuration.competitionMode) configuration.language else null)
        // All writes share one apply, so the before/after comparison and any mirroring happen once
        // per frame, not once per step.
        apply {
            // The preset is edited before it is selected, so the selected id refers to the preset
            // as just stored.
            store.edit(configuration.preset)
            store.select(configuration.preset.id)
            store.update { it.copy(
                soundsEnabled = configuration.soundsEnabled,
                voiceCountdownEnabled = configuration.voiceCountdownEnabled,
                autoRestart = configuration.autoRestart,
                autoRestartDelay = configuration.autoRestartDelay,
                competitionMode = configuration.competitionMode,
            ) }
        }
    }

    // The settings are captured before the write so the later comparison sees the whole change.
    private fun apply(write: () -> Unit) {
        val before = store.settings
        write()
        // Propagate the locale switch immediately so the local interface
        // follows the language choice.
        useLanguage(store.language)
        // The locale and the session are refreshed even when nothing changed; only mirroring is
        // skipped.
        session.reconfigure(store.settings)
        // When a received frame leaves the settings as they were, nothing is sent back, so the
        // exchange between peers stops once both hold the same values.
        if (store.settings == before) return // rien n'a changé → rien à diffuser
        // The language comes from currentLanguage() rather than the stored settings, and each
        // frame is stamped with the wall-clock time it was built.
        mirror(store.settings.run { TimerConfiguration(
            preset = activePreset,
            autoRestart = autoRestart,
            soundsEnabled = soundsEnabled,
            voiceCountdownEnabled = voiceCountdownEnabled,
            competitionMode = competitionMode,
            language = currentLanguage(),
            sentAt = clock.wallNow(),
            autoRestartDelay = autoRestartDelay,
        ) })
    }
}
