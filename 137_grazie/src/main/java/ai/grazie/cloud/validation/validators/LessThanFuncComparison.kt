/*
 * Tests whether v1 is strictly below v2 through an unchecked Comparable cast; for example, 3 and 5
 * give true.
 */
package ai.grazie.cloud.validation.validators

object LessThanFuncComparison : (Number, Number) -> Boolean {
    override fun invoke(v1: Number, v2: Number): Boolean {
        @Suppress("UNCHECKED_CAST")
        return (v1 as Comparable<Number>) < v2
    }
}
