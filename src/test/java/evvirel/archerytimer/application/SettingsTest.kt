/*
 * Checks SettingsStore over an in-memory repository: what it saves on load and on change, how it
 * selects, edits and resets presets with clamping, how long a remembered pairing code stays fresh,
 * and when an imposed language wins. It also checks StoredSettings encoding, including decoding
 * damaged JSON field by field. The last case runs ApplySettings between the store and a
 * TimerSession, where a local change reconfigures the session and is mirrored once, and a received
 * configuration is applied without being mirrored again.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.MemorySettings
import evvirel.archerytimer.Ports
import evvirel.archerytimer.VirtualClock
import evvirel.archerytimer.WallAt
import evvirel.archerytimer.customSettings
import evvirel.archerytimer.application.usecases.ApplySettings
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.sync.KnownCode
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.uuid.Uuid
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsTest {
    @Test
    fun `the store loads, saves only on change, selects, edits and resets presets`() {
        // Competition mode is stored as on, yet after loading it reads off. Loading also writes
        // once, as the save count of 1 shows.
        val repository = MemorySettings(StoredSettings(soundsEnabled = false, competitionMode = true))
        val store = SettingsStore(repository, WallAt())
        assertFalse(store.settings.soundsEnabled)
        assertFalse(store.settings.competitionMode)
        assertEquals(1, repository.saves)

        store.select(PresetCatalog.outdoorTeam.id)
        // Selecting the preset that is already active adds no second save.
        store.select(PresetCatalog.outdoorTeam.id)
        assertEquals(2, repository.saves)
        assertEquals(PresetCatalog.outdoorTeam, repository.stored.activePreset)

        store.edit(PresetCatalog.indoorQualification.copy(shootTime = 1))
        // This edit leaves the save count at 2.
        assertEquals(2, repository.saves)
        // A shoot of 5000 s is clamped to 3600, and the limit of 4000 s is clamped to the same
        // 3600 because the limit may not exceed the shoot.
        store.edit(PresetCatalog.custom.copy(shootTime = 5000, limitTime = 4000))
        store.select(PresetCatalog.customID)
        assertEquals(3600, store.activePreset.shootTime)
        assertEquals(3600, store.presets.single { it.id == PresetCatalog.customID }.limitTime)
        // Resetting the custom preset restores the catalog's values in the repository.
        store.resetToDefaults(PresetCatalog.customID)
        assertEquals(PresetCatalog.custom, repository.stored.activePreset)

        store.update { it.copy(autoRestartDelay = 9999) }
        // A restart delay of 9999 is stored clamped to 600.
        assertEquals(600, repository.stored.autoRestartDelay)
    }

    @Test
    fun `a remembered code is known while fresh, and expired ones are dropped`() {
        val wall = WallAt()
        val store = SettingsStore(MemorySettings(), wall)
        val (peer, other) = Uuid.random() to Uuid.random()
        store.rememberCode("0420", peer)
        // Just inside the freshness window, the code is still known. Two seconds later it has
        // passed freshFor and reads as null.
        wall.seconds += KnownCode.freshFor - 1
        assertEquals("0420", store.knownCode(peer))
        wall.seconds += 2
        assertNull(store.knownCode(peer))

        store.rememberCode("1111", other)
        // Only the second peer's key remains, stored as its uppercase UUID string, so the expired
        // code has been pruned from the map.
        assertEquals(setOf(other.toString().uppercase()), store.settings.knownCodes.keys)
        store.forgetCode(other)
        assertEquals(emptyMap<String, KnownCode>(), store.settings.knownCodes)
    }

    @Test
    fun `an imposed language holds only while competition mode is on`() {
        val store = SettingsStore(MemorySettings(StoredSettings(language = "fr")), WallAt())
        // The imposed language is ignored while competition mode is off, and the stored language
        // stays in force.
        store.imposeLanguage("de")
        assertEquals("fr", store.language)
        store.update { it.copy(competitionMode = true) }
        assertEquals("de", store.language)
        // Clearing the imposed language falls back to the stored "fr" even in competition mode.
        store.imposeLanguage(null)
        assertEquals("fr", store.language)
    }

    @Test
    fun `stored settings round-trip and fall back field by field`() {
        val settings = StoredSettings(
            selectedPresetID = PresetCatalog.customID, soundsEnabled = false, autoRestart = true,
            autoRestartDelay = 30, language = "fr", sharesTimer = true, pairingCode = "0420",
            knownCodes = mapOf("PEER" to KnownCode("1234", WallTime(1_700_000_000.5))),
            editedPresets = mapOf(PresetCatalog.customID to PresetCatalog.custom.copy(shootTime = 90)),
            competitionMode = true, deviceName = "Line 3",
        )
        // Every field, including known codes with fractional timestamps and edited presets,
        // survives encode and decode unchanged.
        assertEquals(settings, StoredSettings.decode(settings.encode()))

        // Each bad field falls back on its own: "yes" is not a boolean, 9000 is out of range, one
        // known code has no savedAt, and editedPresets is an array instead of an object.
        val damaged = StoredSettings.decode(
            """{"selectedPresetID":"3","soundsEnabled":"yes","autoRestartDelay":9000,"language":null,""" +
                """"knownCodes":{"A":{"code":"1","savedAt":5},"B":{"code":"2"}},"editedPresets":[]}""",
        )!!
        assertEquals("3", damaged.selectedPresetID)
        // The unreadable sound flag falls back to true.
        assertTrue(damaged.soundsEnabled)
        assertEquals(600, damaged.autoRestartDelay)
        assertNull(damaged.language)
        // Both known-code entries are dropped, not just the one without savedAt.
        assertEquals(emptyMap<String, KnownCode>(), damaged.knownCodes)
        assertEquals(emptyMap<String, Any>(), damaged.editedPresets)
        // A JSON array and a truncated object both decode to null instead of defaults.
        assertNull(StoredSettings.decode("[]"))
        assertNull(StoredSettings.decode("{"))
    }

    @Test
    fun `applying a change reconfigures the session and mirrors it once`() = runTest {
        val clock = VirtualClock(testScheduler)
        val store = SettingsStore(MemorySettings(customSettings()), clock)
        val ports = Ports()
        val session = TimerSession(store.settings, clock, ports, ports, ports, backgroundScope)
        val mirrored = mutableListOf<TimerConfiguration>()
        // Language changes are ignored here, and the current language is always "en". Every
        // configuration mirrored is collected.
        val apply = ApplySettings(store, session, clock, useLanguage = {}, currentLanguage = { "en" }, mirror = { mirrored += it })

        apply.select(PresetCatalog.outdoorQualification.id)
        // Repeating the same selection neither reconfigures nor mirrors again, so exactly one
        // configuration is recorded.
        apply.select(PresetCatalog.outdoorQualification.id)
        // The session is not running, so the new shoot time applies at once.
        assertEquals(240, session.config.shootTime)
        assertEquals(
            listOf(TimerConfiguration(PresetCatalog.outdoorQualification, false, true, true, false, "en", clock.wallNow())),
            mirrored,
        )

        val frame = TimerConfiguration(
            preset = PresetCatalog.custom.copy(shootTime = 60), autoRestart = true, soundsEnabled = false,
            voiceCountdownEnabled = true, competitionMode = true, language = "de", sentAt = clock.wallNow(), autoRestartDelay = 10,
        )
        // A received configuration sets the session's timing and auto-restart. Its competitionMode
        // of true lets its "de" take hold as the store's language.
        apply.receive(frame)
        assertEquals(60, session.config.shootTime)
        assertTrue(session.config.autoRestart)
        assertEquals("de", store.language)
        val sent = mirrored.size
        // Receiving the identical frame again mirrors nothing more.
        apply.receive(frame)
        assertEquals(sent, mirrored.size)
    }
}
