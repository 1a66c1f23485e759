package evvirel.archerytimer.domain.stats

/**
 * Every usage statistic that is recorded. The [raw] value is the key the
 * statistic is stored under.
 */
enum class StatEvent(val raw: String) {
    newUser("newUsers"),
    activeDevice("activeDevices"),
    `open`("opens"),
    starTap("starTaps"),
    storeTap("storeTaps"),
    evvirelTap("evvirelTaps"),
    deviceControl("deviceControl"),
    watchControl("watchControl"),
    under30s("d30s"),
    under1m("d1m"),
    under2m("d2m"),
    under5m("d5m"),
    under10m("d10m"),
    under20m("d20m"),
    under30m("d30m"),
    under1h("d60m"),
    over1h("d60plus");

    companion object {
        /** Duration bucket for a session length in seconds; non-finite lengths count as under 30 s. */
        fun duration(seconds: Double): StatEvent = when {
            // Bounds are half-open: exactly 30 s falls in under1m and 90 s in under2m. NaN and
            // infinities land in the shortest bucket.
            !seconds.isFinite() || seconds < 30 -> under30s
            seconds < 60 -> under1m
            seconds < 120 -> under2m
            seconds < 300 -> under5m
            seconds < 600 -> under10m
            seconds < 1200 -> under20m
            seconds < 1800 -> under30m
            seconds < 3600 -> under1h
            else -> over1h
        }

        /**
         * Unknown keys yield null rather than throwing.
         */
        fun fromRaw(raw: String): StatEvent? = entries.firstOrNull { it.raw == raw }
    }
}
