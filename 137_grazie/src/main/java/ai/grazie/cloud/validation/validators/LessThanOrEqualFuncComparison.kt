/*
 * Tests whether v1 is at or below v2 through an unchecked Comparable cast; for example, 5 and 5
 * give true.
 */
package ai.grazie.cloud.validation.validators

object LessThanOrEqualFuncComparison : (Number, Number) -> Boolean {
    override fun invoke(v1: Number, v2: Number): Boolean {
        @Suppress("UNCHECKED_CAST")
        return (v1 as Comparable<Number>) <= v2
    }
}
