package evvirel.archerytimer.domain.sync

/**
 * Which line label a shooter has for this round, plus which label starts first.
 *
 * Both [role] and [starter] are null if nobody knows the assignment.
 */
data class LineAssignment(
    /** My line label for this round: AB, CD, A, or B. Null if unknown. */
    val role: LineLabel? = null,
    /** Which label starts first. Null if unknown. */
    val starter: LineLabel? = null,
    /** Wall-clock time this assignment was sent. */
    val sentAt: WallTime,
) {
    /** True when neither the role nor the starter is known. */
    val isEmpty: Boolean
        get() = role == null && starter == null

    /**
     * none() yields an assignment whose isEmpty is true, yet sentAt stays required, so even an
     * empty assignment records when it was sent.
     */
    companion object {
        /** An assignment with no role and no starter. */
        fun none(sentAt: WallTime): LineAssignment = LineAssignment(sentAt = sentAt)
    }
}
