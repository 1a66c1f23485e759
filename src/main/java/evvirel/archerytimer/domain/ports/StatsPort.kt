/*
 * Takes stat events and appeared or disappeared notifications.
 */
package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.stats.StatEvent

interface StatsPort {
    fun record(events: List<StatEvent>)

    /**
     * Wraps one event in a list for the batch method.
     */
    fun record(event: StatEvent) = record(listOf(event))

    fun appeared()

    fun disappeared()
}
