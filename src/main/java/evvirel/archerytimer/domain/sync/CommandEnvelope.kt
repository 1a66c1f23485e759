package evvirel.archerytimer.domain.sync

import kotlin.uuid.Uuid

/** A client request wrapping a [ControlCommand] with an optional expected generation. */
data class CommandEnvelope(
    val id: Uuid = Uuid.random(),
    val command: ControlCommand,
    val expectedGeneration: ULong? = null,
    val startAt: WallTime? = null,
    val remaining: Double? = null,
    val sentAt: WallTime,
)
