package evvirel.archerytimer.domain.sync

import kotlin.uuid.Uuid

/** A clock offset sample. [t1] and [t2] stay null until they are stamped. */
data class ClockProbe(
    val id: Uuid = Uuid.random(),
    val t0: WallTime,
    val t1: WallTime? = null,
    val t2: WallTime? = null,
)
