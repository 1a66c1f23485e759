package evvirel.archerytimer.domain.ports

/**
 * Why a link failed, or something went wrong on a live one. Each case has a stable
 * code (AT-01 … AT-12).
 */
sealed class SyncError : Exception() {
    /**
     * AT-01 and AT-02 carry no payload, so detail is null and message is the bare code.
     */
    data object unsupported : SyncError()
    data object notConnected : SyncError()
    /**
     * AT-03; with handshakeFailed, the only cases isRefusedCode reports as refused.
     */
    data object rejected : SyncError()
    /** AT-04. */
    data object noRoute : SyncError()
    /** AT-05. */
    data class activationFailed(val reason: String) : SyncError()
    /** Local-network listener could not be started (AT-06). */
    data class listenerFailed(val reason: String) : SyncError()
    /** Refusal during the session handshake (AT-07). */
    data class handshakeFailed(val reason: String) : SyncError()
    /** An outbound send failed (AT-11). */
    data class deliveryFailed(val reason: String) : SyncError()
    /** The network was not available to bring the link up (AT-12). */
    data class networkUnavailable(val reason: String) : SyncError()
    /**
     * AT-08 to AT-10 carry no reason, so message is the bare code.
     */
    data object unreachable : SyncError()
    data object silent : SyncError()
    data object unanswered : SyncError()

    /**
     * Stable "AT-NN" code identifying the failure case.
     */
    val code: String
        get() = when (this) {
            is unsupported -> "AT-01"
            is notConnected -> "AT-02"
            is rejected -> "AT-03"
            is noRoute -> "AT-04"
            is activationFailed -> "AT-05"
            is listenerFailed -> "AT-06"
            is handshakeFailed -> "AT-07"
            is unreachable -> "AT-08"
            is silent -> "AT-09"
            is unanswered -> "AT-10"
            is deliveryFailed -> "AT-11"
            is networkUnavailable -> "AT-12"
        }

    /**
     * The reason carried by this case, or null when the case carries no payload or
     * the reason is empty.
     */
    val detail: String?
        get() = when (this) {
            is activationFailed -> reason.takeIf { it.isNotEmpty() }
            is listenerFailed -> reason.takeIf { it.isNotEmpty() }
            is handshakeFailed -> reason.takeIf { it.isNotEmpty() }
            is deliveryFailed -> reason.takeIf { it.isNotEmpty() }
            is networkUnavailable -> reason.takeIf { it.isNotEmpty() }
            else -> null
        }

    /**
     * Stable "AT-NN" code, optionally followed by the detail when one is available.
     * `code` alone for cases without a payload; `code + " " + detail` when there is one.
     */
    override val message: String
        get() {
            // Read once into a local because a custom getter can't be smart-cast to non-null; each
            // access would also recompute it.
            val d = detail
            // handshakeFailed("busy") gives "AT-07 busy"; handshakeFailed("") gives just "AT-07",
            // since an empty reason becomes a null detail.
            return if (d != null) "$code $d" else code
        }

    /** True when the session was deliberately refused — either a rejection (AT-03) or a
     *  handshake refusal (AT-07). */
    val isRefusedCode: Boolean
        get() = this is rejected || this is handshakeFailed

    /**
     * True unless the network was unavailable, i.e. the failure happened after the host
     * could be reached.
     */
    val reachedTheHost: Boolean
        get() = this !is networkUnavailable

    /**
     * True when the failure is a *local-network* listener issue specifically.
     */
    val isLocalNetwork: Boolean
        get() = this is listenerFailed
}
