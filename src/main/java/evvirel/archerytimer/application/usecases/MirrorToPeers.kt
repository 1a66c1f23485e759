package evvirel.archerytimer.application.usecases

import evvirel.archerytimer.application.TimerSession
import evvirel.archerytimer.domain.ports.WallClock
import evvirel.archerytimer.domain.session.Activity
import evvirel.archerytimer.domain.session.Countdown
import evvirel.archerytimer.domain.sync.TimerSnapshot
import kotlin.uuid.Uuid

/**
 * Mise en miroir vers les pairs : encode l'état de la session en snapshot
 * numéroté par une génération croissante.
 */
class MirrorToPeers(private val clock: WallClock) {
    /**
     * Both snapshot and retelling draw from this one counter, so every frame this peer emits sits
     * in a single ascending sequence. The first frame carries 1.
     */
    private var generation: ULong = 0u
    /**
     * Drawn once per instance, so frames from a new instance carry a different id even if their
     * generations repeat.
     */
    private val sessionID: Uuid = Uuid.random()

    /** Construit le prochain snapshot (génération incrémentée). */
    fun snapshot(session: TimerSession, preset: Pair<String, String>): TimerSnapshot {
        // The counter is incremented before the frame is built, so currentGeneration always equals
        // the last generation emitted.
        generation += 1u
        return TimerSnapshot(
            generation = generation,
            phase = session.phase,
            presetID = preset.first,
            presetTitle = preset.second,
            iteration = session.state.iteration,
            repetitions = session.config.repetitions,
            isAlternate = session.config.isAlternate,
            actions = session.actions,
            remaining = remainder(session),
            hostSessionID = sessionID,
            capturedAt = clock.wallNow(),
        )
    }

    /**
     * Construit un snapshot synthétique à partir d'un émis : génération
     * fraîche, identifiant de cette session, et l'écart depuis l'origine.
     */
    fun retelling(source: TimerSnapshot, offsetFromOrigin: Double): TimerSnapshot {
        // A retold frame takes a fresh generation, so it orders after any snapshot this peer sent
        // before it.
        generation += 1u
        return source.retold(generation, sessionID, offsetFromOrigin)
    }

    /** Dernière génération émise (pour décider d'une commande entrante). */
    val currentGeneration: ULong get() = generation

    /** Le reste signalé au pair : null à l'arrêt ou en fin de session,
     *  sinon le décompte restant en secondes. */
    private fun remainder(session: TimerSession): Double? = when (session.state.activity) {
        // A paused or pending session still reports its remainder, so the peer can show the frozen
        // time.
        Activity.idle, Activity.finished -> null
        is Activity.counting, is Activity.paused, is Activity.holdingZero,
        is Activity.restartPending -> Countdown.seconds(session.remaining)
    }
}
