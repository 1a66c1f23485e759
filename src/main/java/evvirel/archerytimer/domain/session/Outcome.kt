package evvirel.archerytimer.domain.session

/** What happens at the end of a segment. */
enum class Outcome {
    startShoot,
    startRest,
    restartAll,
    finish;

    /** The segment-end boundary sound. */
    val boundarySound: Sound
        get() = when (this) {
            // Changing segment plays alert; restarting or finishing plays alarm.
            startShoot, startRest -> Sound.alert
            restartAll, finish -> Sound.alarm
        }
}
