package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.WallClock
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.LineLabel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.uuid.Uuid

/**
 * End/line state: which side shoots first plus whether the manual changeover has happened yet,
 * who the starter is, and which device carries which marker.
 *
 * The *current* side is the configured [group] until [changeOver] has been pressed, then its
 * opposite — [currentGroup] is that derivation, never a second stored value.
 */
class LineControl(
    private val clock: WallClock,
) {
    private val _group = MutableStateFlow<LineLabel?>(null)
    val groupFlow: StateFlow<LineLabel?> = _group.asStateFlow()
    /** True once the changeover button has been pressed at least once and not since undone. */
    private val _hasChangedOver = MutableStateFlow(false)
    val hasChangedOverFlow: StateFlow<Boolean> = _hasChangedOver.asStateFlow()

    private val _starter = MutableStateFlow<LineLabel?>(null)
    val starterFlow: StateFlow<LineLabel?> = _starter.asStateFlow()

    /** Which device carries which marker. */
    private val _roles = MutableStateFlow<Map<Uuid, LineLabel>>(emptyMap())
    val rolesFlow: StateFlow<Map<Uuid, LineLabel>> = _roles.asStateFlow()

    /** Fires after any change, unless the change is part of a batch. */
    var onLineChanged: (() -> Unit)? = null

    /** Setting a different group resets the changeover. */
    var group: LineLabel?
        get() = _group.value
        set(value) {
            val old = _group.value
            _group.value = value
            // The value is written before the comparison, so re-setting the same group keeps the
            // changeover state and fires no listener.
            if (value == old) return
            _hasChangedOver.value = false
            push()
        }

    /** Whether the manual changeover has been pressed. */
    val hasChangedOver: Boolean get() = _hasChangedOver.value

    /** The side shooting first right now. Null while no group is set. */
    val currentGroup: LineLabel?
        get() {
            val g = group ?: return null
            // Derived on every read, so changing the group or the changeover flag cannot leave a
            // stale current side.
            return if (hasChangedOver) g.opposite else g
        }

    /** True while a group is set and the changeover is still pending. */
    val owesChangeover: Boolean get() = group != null && !hasChangedOver

    /** Switches to the opposite side; only once per group choice. */
    fun changeOver() {
        if (!owesChangeover) return
        _hasChangedOver.value = true
        push()
    }

    /** Undoes the changeover. */
    fun startOver() {
        if (!hasChangedOver) return
        _hasChangedOver.value = false
        push()
    }

    /** Choosing anew restarts the changeover: nobody has done one yet for this choice. */
    fun chooseGroup(half: LineLabel?) {
        // Re-choosing the same group after a changeover is not a no-op: the setter leaves the
        // group alone, and the flag is reset here.
        if (half == group && !hasChangedOver) return
        // The setter's own push is suppressed, so listeners hear one change for the group and the
        // flag together.
        isBatching = true
        group = half
        _hasChangedOver.value = false
        isBatching = false
        push()
    }

    var starter: LineLabel?
        get() = _starter.value
        set(value) {
            val old = _starter.value
            _starter.value = value
            if (value == old) return
            push()
        }

    val roles: Map<Uuid, LineLabel> get() = _roles.value

    /**
     * Gives [device] the marker [side]. A distinct [pairedWith] gets the opposite marker; without
     * one, any other device holding [side] loses it. A label that is not a side removes [device]
     * (and [pairedWith]) from the map.
     */
    fun assign(side: LineLabel?, device: Uuid, pairedWith: Uuid? = null) {
        val next = roles.toMutableMap()
        if (side != null && side.isSide) {
            next[device] = side
            if (pairedWith != null && pairedWith != device) {
                next[pairedWith] = side.opposite
            } else {
                // Iterates the old snapshot while removing from the copy, so the map being changed
                // is never the one being walked.
                for ((id, existing) in roles) if (existing == side && id != device) next.remove(id)
            }
        } else {
            next.remove(device)
            if (pairedWith != null && pairedWith != device) next.remove(pairedWith)
        }
        // An assignment that changes nothing fires no listener.
        if (next == roles) return
        _roles.value = next
        push()
    }

    fun role(device: Uuid): LineLabel? = roles[device]

    fun chooseStarter(side: LineLabel?, devices: List<Uuid>) {
        // The same starter again leaves the roles alone, even if the device list differs.
        if (side == starter) return
        // Batched so the listener hears one change, not two.
        isBatching = true
        starter = side
        if (side != null && side.isSide) {
            // Markers are handed out only when exactly two devices are given and neither has one
            // yet; for [x, y], x gets a and y gets b.
            if (devices.size == 2 && devices.all { roles[it] == null }) {
                _roles.value = mapOf(devices[0] to LineLabel.a, devices[1] to LineLabel.b)
            }
        } else {
            // A starter that is null or not a side drops every device marker.
            _roles.value = emptyMap()
        }
        isBatching = false
        push()
    }

    /**
     * The assignment to send to [device]. In alternate mode it carries the starter and, with exactly
     * two devices, this device's own marker; otherwise the current group when groups are used.
     */
    fun assignment(device: Uuid, isAlternate: Boolean, usesGroups: Boolean, deviceCount: Int): LineAssignment {
        // Taken once, so every return path stamps the same time.
        val sentAt = clock.wallNow()
        if (isAlternate) {
            val starter = starter
            if (starter == null || !starter.isSide) return LineAssignment.none(sentAt)
            // With any count other than two, no device marker is sent, even if one is stored.
            val role = if (deviceCount == 2) roles[device] else null
            return LineAssignment(role = role, starter = starter, sentAt = sentAt)
        }
        val g = currentGroup
        // Only a group that is not a side is sent; a side group yields the same result as no
        // group.
        if (usesGroups && g != null && !g.isSide) return LineAssignment(role = g, sentAt = sentAt)
        return LineAssignment.none(sentAt)
    }

    fun clear() {
        // Nothing to push when nothing had been set.
        if (group == null && starter == null && roles.isEmpty()) return
        isBatching = true
        group = null
        starter = null
        _roles.value = emptyMap()
        // Set explicitly because the group setter resets the flag only when the group actually
        // changes.
        _hasChangedOver.value = false
        isBatching = false
        push()
    }

    private var isBatching = false

    private fun push() {
        if (isBatching) return
        onLineChanged?.invoke()
    }
}
