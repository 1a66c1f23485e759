package evvirel.archerytimer.domain.session

/** The haptic effects, each with its raw name. */
enum class HapticKind(val raw: String) {
    /**
     * Each raw string matches its constant name.
     */
    light("light"),
    heavy("heavy");
}
