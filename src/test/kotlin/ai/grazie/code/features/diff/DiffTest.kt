/*
 * Checks that Diff.apply walks its operations over the input list in order.
 */
package ai.grazie.code.features.diff

import ai.grazie.code.features.diff.DiffOperation.Type.DELETE
import ai.grazie.code.features.diff.DiffOperation.Type.INSERT
import ai.grazie.code.features.diff.DiffOperation.Type.KEEP
import kotlin.test.Test
import kotlin.test.assertEquals

class DiffTest {
    @Test
    fun `apply keeps, deletes and inserts in order`() {
        val diff = Diff(
            DiffOperation(KEEP, "a"),
            DiffOperation(DELETE, "b"),
            DiffOperation(INSERT, "x"),
            DiffOperation(KEEP, "c"),
        )
        // KEEP a copies a, DELETE b drops b, INSERT x adds x and KEEP c copies c. d lies past the
        // last operation and does not appear in the result.
        assertEquals(listOf("a", "x", "c"), diff.apply(listOf("a", "b", "c", "d")))
    }
}
