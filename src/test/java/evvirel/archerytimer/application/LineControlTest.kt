/*
 * Checks LineControl against a fixed WallAt clock, so every assignment it builds carries the same
 * sentAt and can be compared with equals. Also checks the AlternatingLine rules, which take an
 * assignment, a turn and flags and keep no state. JUnit makes a new instance for each test method,
 * so the LineControl and the two random device ids never carry over between tests.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.WallAt
import evvirel.archerytimer.domain.sync.AlternatingLine
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.uuid.Uuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LineControlTest {
    private val wall = WallAt()
    private val lines = LineControl(wall)
    private val x = Uuid.random()
    private val y = Uuid.random()

    @Test
    fun `a group changes over once, and choosing it again owes the changeover anew`() {
        var changes = 0
        // Counts notifications: the first choice of ab, the one effective changeover and the
        // return to ab make three, so the second changeOver sends none.
        lines.onLineChanged = { changes++ }
        lines.chooseGroup(LineLabel.ab)
        assertTrue(lines.owesChangeover)
        lines.changeOver()
        lines.changeOver()
        assertEquals(LineLabel.cd, lines.currentGroup)
        assertFalse(lines.owesChangeover)
        lines.chooseGroup(LineLabel.ab)
        assertEquals(LineLabel.ab, lines.currentGroup)
        assertTrue(lines.owesChangeover)
        assertEquals(3, changes)
    }

    @Test
    fun `a side starter hands the two devices their markers, and no starter takes them back`() {
        // With a side starter, the first device in the list gets marker a and the second gets b.
        lines.chooseStarter(LineLabel.a, listOf(x, y))
        assertEquals(mapOf(x to LineLabel.a, y to LineLabel.b), lines.roles)
        // A second choice with the list reversed still leaves x on a.
        lines.chooseStarter(LineLabel.b, listOf(y, x))
        assertEquals(LineLabel.a, lines.role(x))
        // Assigning b to x leaves only x in roles, so y's marker is gone.
        lines.assign(LineLabel.b, x)
        assertEquals(mapOf(x to LineLabel.b), lines.roles)
        lines.chooseStarter(null, listOf(x, y))
        assertEquals(emptyMap<Uuid, LineLabel>(), lines.roles)
    }

    @Test
    fun `the assignment sent is the starter and marker on the alternate, the current group otherwise`() {
        // Before any starter is chosen the same call sends LineAssignment.none.
        assertEquals(LineAssignment.none(wall.wallNow()), lines.assignment(x, true, false, 2))
        lines.chooseStarter(LineLabel.b, listOf(x, y))
        assertEquals(LineAssignment(LineLabel.a, LineLabel.b, wall.wallNow()), lines.assignment(x, true, false, 2))
        // With 3 as the last argument instead of 2, the starter is still sent but the role is
        // null.
        assertEquals(LineAssignment(null, LineLabel.b, wall.wallNow()), lines.assignment(x, true, false, 3))

        lines.chooseGroup(LineLabel.ab)
        lines.changeOver()
        // After the changeover from ab the current group cd is sent with no starter; with both
        // flags false, or after choosing a single side, nothing is sent.
        assertEquals(LineAssignment(LineLabel.cd, null, wall.wallNow()), lines.assignment(x, false, true, 2))
        assertEquals(LineAssignment.none(wall.wallNow()), lines.assignment(x, false, false, 2))
        lines.chooseGroup(LineLabel.a)
        assertEquals(LineAssignment.none(wall.wallNow()), lines.assignment(x, false, true, 2))
    }

    @Test
    fun `on the alternate the starter's side is up on even turns, and a side shoots out after its turns`() {
        // Role b, with side a starting; sentAt plays no part in these rules.
        val mine = LineAssignment(role = LineLabel.b, starter = LineLabel.a, sentAt = WallTime(0.0))
        // The starter's side is up on even turns and the other side on odd ones; ab has no single
        // side, so side gives null.
        assertEquals(LineLabel.a, AlternatingLine.side(LineLabel.a, 2))
        assertEquals(LineLabel.b, AlternatingLine.side(LineLabel.a, 3))
        assertNull(AlternatingLine.side(LineLabel.ab, 0))
        // label gives the device's role when it has one, and otherwise the starter.
        assertEquals(LineLabel.b, AlternatingLine.label(mine, 0))
        assertEquals(LineLabel.a, AlternatingLine.label(mine.copy(role = null), 0))

        // On the alternate, side b is up next at turn 1 but not at 0; without the alternate it
        // never is.
        assertFalse(AlternatingLine.isUpNext(mine, 0, isAlternate = true, isIdle = true))
        assertTrue(AlternatingLine.isUpNext(mine, 1, isAlternate = true, isIdle = true))
        assertFalse(AlternatingLine.isUpNext(mine, 1, isAlternate = false, isIdle = true))
        assertTrue(AlternatingLine.standsBy(mine, 0, isAlternate = true, isActive = true))
        assertFalse(AlternatingLine.standsBy(mine, 1, isAlternate = true, isActive = true))

        // With 6 repetitions, starter side a has shot out at turn 5 but not at 4, side b has not
        // at 5, and a device with no role never shoots out.
        assertFalse(AlternatingLine.hasShotOut(mine, 5, repetitions = 6, isAlternate = true))
        assertTrue(AlternatingLine.hasShotOut(mine.copy(role = LineLabel.a), 5, repetitions = 6, isAlternate = true))
        assertFalse(AlternatingLine.hasShotOut(mine.copy(role = LineLabel.a), 4, repetitions = 6, isAlternate = true))
        assertFalse(AlternatingLine.hasShotOut(mine.copy(role = null), 9, repetitions = 6, isAlternate = true))
    }
}
