package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.SettingsRepository
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.ports.WallClock
import evvirel.archerytimer.domain.sync.WallTime
import evvirel.archerytimer.domain.presets.Clamp
import evvirel.archerytimer.domain.presets.Preset
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.sync.KnownCode
import evvirel.archerytimer.domain.sync.uuidString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.uuid.Uuid

/**
 * The application-layer face of the settings: a [StateFlow] over [StoredSettings], loaded from and
 * saved through [repository], plus the write API the presentation layer needs.
 *
 * [languageFlow] follows both the stored settings and the imposed language.
 */
class SettingsStore(
    private val repository: SettingsRepository,
    private val clock: WallClock,
) {
    /**
     * Loaded synchronously at construction. This must stay above the init block, whose update
     * reads this flow.
     */
    private val _settings = MutableStateFlow(repository.load())
    val settingsFlow: StateFlow<StoredSettings> = _settings.asStateFlow()

    /** The language imposed for the session, if any. */
    private val imposed = MutableStateFlow<String?>(null)

    init {
        // Competition mode starts off on every launch.
        update { it.copy(competitionMode = false) }
    }

    /**
     * Emits the current language, recomputed when either the settings or the imposed language
     * change.
     */
    val languageFlow: Flow<String?> = combine(_settings, imposed) { s, imp -> language(s, imp) }
        .distinctUntilChanged()

    val settings: StoredSettings get() = _settings.value

    /** A snapshot of the current language, resolved the same way as [languageFlow]. */
    val language: String? get() = language(settings, imposed.value)

    /** The imposed language is consulted only while competition mode is on. */
    private fun language(s: StoredSettings, imposed: String?): String? =
        if (s.competitionMode) imposed ?: s.language else s.language

    /** Sets the language imposed for the session. */
    fun imposeLanguage(language: String?) {
        if (language == imposed.value) return
        imposed.value = language
    }

    /**
     * Applies [mutate] and writes the result through if it changed anything. Clamps the restart
     * delay on every write.
     */
    fun update(mutate: (StoredSettings) -> StoredSettings) {
        val updated = mutate(settings)
        // Clamped after mutate, so no write can store an out-of-range delay, including the one
        // made in init.
        val next = updated.copy(autoRestartDelay = Clamp.apply(updated.autoRestartDelay, Clamp.restartDelay))
        // Unchanged settings are neither emitted nor saved.
        if (next == settings) return
        _settings.value = next
        repository.save(next)
    }

    /** The timing preset currently selected in the settings. */
    val activePreset: Preset get() = settings.activePreset

    /** All built-in presets, replaced by their edited version where one is stored. */
    val presets: List<Preset> get() = PresetCatalog.all.map { settings.editedPresets[it.id] ?: it }

    /** Activates a timing preset. */
    fun select(presetID: String) = update { it.copy(selectedPresetID = presetID) }

    /**
     * Stores a clamped edit of a timing preset. Presets that are not editable are ignored.
     */
    fun edit(preset: Preset) {
        // Edits to presets that are not editable are dropped without notice.
        if (preset.id !in PresetCatalog.editableIDs) return
        update { it.copy(editedPresets = it.editedPresets + (preset.id to Clamp.apply(preset))) }
    }

    /**
     * The remembered code for [peer], or null when none is remembered or it is no longer fresh.
     */
    fun knownCode(peer: Uuid, now: WallTime = clock.wallNow()): String? =
        settings.knownCodes[uuidString(peer)]?.takeIf { it.isFresh(now) }?.code

    /**
     * Remembers [code] for [peer], and drops every entry that has already expired.
     */
    fun rememberCode(code: String, peer: Uuid, now: WallTime = clock.wallNow()) = update { s ->
        val kept = s.knownCodes.filterValues { it.isFresh(now) }
        // Replaces any earlier code for this peer and stamps it with now.
        s.copy(knownCodes = kept + (uuidString(peer) to KnownCode(code, now)))
    }

    /** Drops a remembered code for [peer]. */
    fun forgetCode(peer: Uuid) = update { it.copy(knownCodes = it.knownCodes - uuidString(peer)) }

    /** Returns [presetID] to its built-in values by dropping its stored edit. */
    fun resetToDefaults(presetID: String) = update { it.copy(editedPresets = it.editedPresets - presetID) }
}
