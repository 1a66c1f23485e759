/*
 * Checks the pure display helpers. They cover countdown font and message sizes, competition insets
 * and boxes, phase colours and their blends, localisation keys for phase labels, and how the app
 * language is chosen, stored as a global override.
 */
package evvirel.archerytimer.domain

import evvirel.archerytimer.domain.localization.AppLanguage
import evvirel.archerytimer.domain.localization.PhaseNaming
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.CountdownLayout
import evvirel.archerytimer.domain.session.CountdownLayout.Size
import evvirel.archerytimer.domain.sync.Repetition
import evvirel.archerytimer.domain.theme.PhaseColor
import evvirel.archerytimer.domain.theme.PhasePalette
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DisplayTest {
    @Test
    fun `countdown digits fit the tighter side and never go below the minimum`() {
        // Three digits are limited by width: 300 / (3 × 0.66) ≈ 151.5, below the height bound of
        // 200 × 0.82 = 164.
        assertEquals(300 / (3 * 0.66), CountdownLayout.fontSize(3, 300.0, 200.0), 1e-9)
        // One digit needs 300 / 0.66 ≈ 454 across, so the height bound of 164 applies.
        assertEquals(200 * 0.82, CountdownLayout.fontSize(1, 300.0, 200.0), 1e-9)
        // Zero digits is sized as one: 66 / 0.66 = 100, far under 1000 × 0.82.
        assertEquals(100.0, CountdownLayout.fontSize(0, 66.0, 1000.0), 1e-9)
        // A NaN width gives the minimum size instead of propagating.
        assertEquals(CountdownLayout.minimumSize, CountdownLayout.fontSize(2, Double.NaN, 100.0))
        // A negative value is sized as two digits here.
        assertEquals(CountdownLayout.fontSize(2, 300.0, 200.0), CountdownLayout.fontSizeFor(-5, 300.0, 200.0))
        assertEquals(200.0, CountdownLayout.messageSize(1300.0, 1000.0), 1e-9)
        // With fewer characters across, the message grows until it is capped at
        // maximumMessageSize.
        assertEquals(CountdownLayout.maximumMessageSize, CountdownLayout.messageSize(1300.0, 1000.0, charactersAcross = 0.5))
    }

    @Test
    fun `competition insets and boxes scale with the smaller side`() {
        // The inset is 5% of the smaller side, held between 8 and 64: 1000 gives 50, 100 would
        // give 5 and becomes 8, and 2000 would give 100 and becomes 64.
        assertEquals(50.0, CountdownLayout.competitionInset(Size(1000.0, 2000.0)))
        assertEquals(8.0, CountdownLayout.competitionInset(Size(100.0, 100.0)))
        assertEquals(64.0, CountdownLayout.competitionInset(Size(2000.0, 2000.0)))
        val tall = CountdownLayout.competitionBox(Size(1000.0, 800.0), hasLine = true)
        // The smaller side of 800 gives an inset of 40, so the width is 1000 − 80 = 920. The
        // height is 800 − 80 = 720, less 128 × 1.2 for the line label.
        assertEquals(920.0, tall.width, 1e-9)
        assertEquals(720.0 - 128.0 * 1.2, tall.height, 1e-9)
        val compact = CountdownLayout.competitionBox(Size(1000.0, 800.0), hasLine = true, compactHeight = true)
        // In compact height, the label's 128 × 1.15 comes off the width instead.
        assertEquals(920.0 - 128.0 * 1.15, compact.width, 1e-9)
        // When the insets and label exceed the size, the box is zero, never negative.
        assertEquals(Size(0.0, 0.0), CountdownLayout.competitionBox(Size(10.0, 10.0), hasLine = true))
    }

    @Test
    fun `each phase has its colour, and only the limit a high-contrast one`() {
        // Only the limit has a separate high-contrast colour. The shoot stays green either way.
        assertEquals(PhasePalette.green, PhasePalette.color(TimerPhase.shoot, increasedContrast = true))
        assertEquals(PhasePalette.orange, PhasePalette.color(TimerPhase.limit))
        assertEquals(PhasePalette.orangeHighContrast, PhasePalette.color(TimerPhase.limit, increasedContrast = true))
        assertEquals(PhasePalette.red, PhasePalette.color(TimerPhase.paused))
        val red = PhasePalette.red
        // The rest mesh runs from 12% towards black, through the base colour, to 10% towards
        // white.
        assertEquals(listOf(red.mixed(PhaseColor.black, 0.12), red, red.mixed(PhaseColor.white, 0.10)), PhasePalette.meshStops(TimerPhase.rest))
        assertEquals(PhaseColor(0.5, 0.5, 0.5), PhaseColor.black.mixed(PhaseColor.white, 0.5))
        // A mix fraction above 1 is treated as 1.
        assertEquals(PhaseColor.white, PhaseColor.black.mixed(PhaseColor.white, 1.5))
    }

    @Test
    fun `phase names follow the drill and carry the repetition while shooting`() {
        assertEquals("MENU.prep", PhaseNaming.label(TimerPhase.prep, null, isHoldDrill = false))
        assertEquals("APP.rest", PhaseNaming.label(TimerPhase.rest, null, isHoldDrill = true))
        // A paused phase with a repetition is labelled as the shoot, translated through the given
        // function and followed by "2 / 6".
        assertEquals("<MENU.shoot> 2 / 6", PhaseNaming.label(TimerPhase.paused, Repetition(2, 6), false) { "<$it>" })
        assertEquals("GENERAL.hold_time", PhaseNaming.label(TimerPhase.limit, null, isHoldDrill = true))
        // The end phase has no label, even with a repetition.
        assertEquals("", PhaseNaming.label(TimerPhase.end, Repetition(2, 6), false))
    }

    @Test
    fun `the app language is an available override, else the system's, else English`() {
        val names = mapOf("fr" to "Français", "de" to "Deutsch", "en" to "English")
        // "Base" is dropped and the codes come back sorted.
        assertEquals(listOf("de", "en", "fr"), AppLanguage.codes(listOf("Base", "fr", "de", "en"), names::getValue))
        assertEquals("Português", AppLanguage.name("pt") { "português" })
        // An empty display name falls back to the code with its first letter capitalised.
        assertEquals("De", AppLanguage.name("de") { "" })
        try {
            AppLanguage.use("fr") { it in names }
            assertEquals("fr", AppLanguage.current("de"))
            // An unavailable code clears the override, so the system language is used, or English
            // when there is none.
            AppLanguage.use("xx") { it in names }
            assertNull(AppLanguage.getOverride())
            assertEquals("de", AppLanguage.current("de"))
            assertEquals("en", AppLanguage.current(null))
        } finally {
            // The override is global, so it is always cleared to keep other cases unaffected.
            AppLanguage.use(null) { true }
        }
    }
}
