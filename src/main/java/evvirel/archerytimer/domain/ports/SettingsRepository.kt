/*
 * Loads and saves StoredSettings, leaving storage details to each implementation.
 */
package evvirel.archerytimer.domain.ports

interface SettingsRepository {
    fun load(): StoredSettings

    fun save(settings: StoredSettings)
}
