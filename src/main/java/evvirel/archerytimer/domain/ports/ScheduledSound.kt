/*
 * Pairs a Sound with a delay, in seconds, from now.
 */
package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.session.Sound

data class ScheduledSound(
    val sound: Sound,
    val secondsFromNow: Double,
)
