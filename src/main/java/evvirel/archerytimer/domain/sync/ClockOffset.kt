package evvirel.archerytimer.domain.sync

import evvirel.archerytimer.domain.presets.TimerPhase

/**
 * Derives a clock offset + remaining time from ping/pong probes.
 * Pure functions, fully unit-testable without a socket.
 */
object ClockOffset {

    /** Sliding window of recent samples kept for offset estimation. */
    const val windowSize: Int = 5

    /** Samples with a round-trip above this (seconds) are ignored. */
    const val maxUsableRoundTrip: Double = 0.5

    /**
     * NTP-style sample from one ping: `[t0 phone-send][t1 watch-board]
     * [t2 watch-send][t3 phone-receive]`.
     *
     * - `roundTrip` = `(t3-t0) - (t2-t1)`
     * - `offset` = `((t1-t0) + (t2-t3)) / 2` (how far the watch clock is
     *   ahead of the phone clock)
     */
    data class Sample(val roundTrip: Double, val offset: Double)

    /**
     * Returns null until the watch has stamped both t1 and t2. Example: t0=0, t1=10.1, t2=10.2,
     * t3=0.3 gives roundTrip 0.2 and offset 10.0.
     */
    fun sample(probe: ClockProbe, receivedAt: WallTime): Sample? {
        val t1 = probe.t1 ?: return null
        val t2 = probe.t2 ?: return null
        val t3 = receivedAt
        return Sample(
            roundTrip = t3.timeIntervalSince(probe.t0) - t2.timeIntervalSince(t1),
            offset = (t1.timeIntervalSince(probe.t0) + t2.timeIntervalSince(t3)) / 2,
        )
    }

    /**
     * The concrete offset to apply: the offset from the sample with the
     * smallest round-trip (least queueing delay ⇒ most accurate).
     */
    fun estimate(samples: List<Sample>): Double = best(samples)?.offset ?: 0.0

    /** Best-case accuracy (± seconds) implied by the best usable sample. */
    fun uncertainty(samples: List<Sample>): Double? = best(samples)?.let { it.roundTrip / 2 }

    /**
     * Only the last windowSize samples count. A negative round trip, meaning the clocks are
     * inconsistent, or one above maxUsableRoundTrip is dropped. With no usable sample, estimate is
     * 0.0 and uncertainty is null.
     */
    private fun best(samples: List<Sample>): Sample? =
        samples
            .takeLast(windowSize)
            .filter { it.roundTrip >= 0 && it.roundTrip <= maxUsableRoundTrip }
            .minByOrNull { it.roundTrip }

    /**
     * Remaining time at [now], corrected by [offset] and floored at 0.
     * Phases that aren't counting return the captured remaining time as is.
     */
    fun remaining(snapshot: TimerSnapshot, now: WallTime, offset: Double): Double? {
        val r = snapshot.remaining ?: return null
        // end falls through and also has elapsed time subtracted.
        if (!snapshot.phase.isCounting && snapshot.phase != TimerPhase.end) return r
        // Example: remaining 30, captured 2 s ago, offset 0.5 gives 27.5.
        val elapsed = now.timeIntervalSince(snapshot.capturedAt) + offset
        return maxOf(0.0, r - elapsed)
    }
}
