package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.session.Sound

/**
 * Sound playback, addressed by logical [Sound]; the adapter maps it to the actual asset.
 */
interface AudioPort {
    /** Play immediately. */
    fun play(sound: Sound)

    /** Prime a batch of deferred sounds to fire at their scheduled times. */
    fun preschedule(scheduled: List<ScheduledSound>)

    /** Cancel the prescheduled batch. */
    fun cancelScheduled()
}
