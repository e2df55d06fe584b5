/*
 * Tests whether v1 is strictly above v2 through an unchecked Comparable cast; for example, 5 and 3
 * give true.
 */
package ai.grazie.cloud.validation.validators

object MoreThanInlineComparison : (Number, Number) -> Boolean {
    override fun invoke(v1: Number, v2: Number): Boolean {
        @Suppress("UNCHECKED_CAST")
        return (v1 as Comparable<Number>) > v2
    }
}
