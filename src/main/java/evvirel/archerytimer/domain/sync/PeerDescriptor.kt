/*
 * Describes a sync peer: its id, name, device kind, transport and busy flag. Each nested enum case
 * carries a raw string that fromRaw maps back to the case, or to null when nothing matches. Each
 * Kind also has a symbol name and a display name.
 */
package evvirel.archerytimer.domain.sync

import kotlin.uuid.Uuid

data class PeerDescriptor(
    val id: Uuid,
    val name: String,
    val kind: Kind,
    val via: Transport,
    val isBusy: Boolean = false,
) {
    enum class Kind(val raw: String) {
        iPhone("iPhone"), iPad("iPad"), mac("mac"),
        android("android"), windows("windows"), unknown("unknown");

        /** Symbol name used to draw this kind of device. */
        val symbolName: String get() = when (this) {
            iPhone -> "iphone"
            iPad -> "ipad"
            mac -> "desktopcomputer"
            android -> "candybarphone"
            windows -> "pc"
            unknown -> "questionmark.circle"
        }

        val displayName: String get() = when (this) {
            iPhone -> "iPhone"
            iPad -> "iPad"
            mac -> "Mac"
            android -> "Android"
            windows -> "Windows"
            unknown -> "Timer"
        }

        /**
         * The match is exact and case-sensitive, so "Android" returns null because the raw value
         * is "android".
         */
        companion object { fun fromRaw(raw: String): Kind? = entries.firstOrNull { it.raw == raw } }
    }

    enum class Transport(val raw: String) {
        watchConnectivity("watchConnectivity"),
        localNetwork("localNetwork");

        companion object { fun fromRaw(raw: String): Transport? = entries.firstOrNull { it.raw == raw } }
    }

    /**
     * All five fields are compared, so two descriptors with the same id but different isBusy are
     * unequal yet share a hash.
     */
    override fun equals(other: Any?): Boolean =
        other is PeerDescriptor && id == other.id && name == other.name && kind == other.kind &&
            via == other.via && isBusy == other.isBusy

    /** Hashes by peer id only; equal descriptors always share it. */
    override fun hashCode(): Int = id.hashCode()
}
