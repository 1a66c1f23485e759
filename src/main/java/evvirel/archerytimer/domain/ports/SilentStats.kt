/*
 * StatsPort implementation whose every method does nothing, so no events are recorded.
 */
package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.stats.StatEvent

class SilentStats : StatsPort {
    override fun record(events: List<StatEvent>) = Unit

    override fun appeared() = Unit

    override fun disappeared() = Unit
}
