package evvirel.archerytimer.domain.ports

/**
 * Keeps the screen awake between [begin] and [end].
 */
interface IdlePort {
    /**
     * The screen stays awake until end is called.
     */
    fun begin()

    fun end()
}
