package evvirel.archerytimer.domain.sync

/** A frame could not be structurally decoded. */
class DecodeFailure(message: String) : Exception(message)
