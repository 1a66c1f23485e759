package evvirel.archerytimer.application.usecases

import evvirel.archerytimer.application.TimerSession
import evvirel.archerytimer.domain.session.Countdown
import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.ControlCommand
import evvirel.archerytimer.domain.sync.SharedRemainder
import kotlin.time.Duration.Companion.milliseconds

/**
 * Applique une commande reçue du pair à la session locale. Garde de
 * séquence : une commande dont la génération attendue est dépassée par la
 * génération locale est ignorée — on ne rejoue pas une action qui n'a plus
 * de sens. La pause s'aligne sur le reste du pair.
 */
class ApplyRemoteCommand(private val session: TimerSession) {

    /**
     * Returns true only when the command reached the session, so a caller can tell an applied
     * command from a dropped one.
     */
    operator fun invoke(envelope: CommandEnvelope, currentGeneration: ULong): Boolean {
        val expected = envelope.expectedGeneration
        // A null expected generation skips the guard. An equal generation still applies; only one
        // older than the local generation is dropped.
        if (expected != null && expected < currentGeneration) return false
        when (envelope.command) {
            ControlCommand.start -> session.start()
            ControlCommand.pause ->
                // Border the pause on the sender's remainder when one is
                // shared, so both peers pause at the same remaining time;
                // otherwise fall back to an unbound pause().
                SharedRemainder.adopt(
                    envelope.remaining,
                    Countdown.seconds(session.remaining),
                    session.isRunning)?.let { shared ->
                    session.pause((shared * 1000).toInt().milliseconds)
                } ?: session.pause()
            ControlCommand.resume -> session.resume()
            ControlCommand.reset -> session.reset()
            ControlCommand.skip -> session.skip()
            ControlCommand.nextAlternate -> session.nextAlternate()
            ControlCommand.restart -> session.restart()
            // requestState leaves the session untouched, so it reports false like a dropped
            // command.
            ControlCommand.requestState -> return false
        }
        return true
    }
}
