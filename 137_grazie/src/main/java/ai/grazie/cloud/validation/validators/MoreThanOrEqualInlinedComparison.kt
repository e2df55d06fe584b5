/*
 * Applies the same at-least test: v1 must be greater than or equal to v2.
 */
package ai.grazie.cloud.validation.validators

object MoreThanOrEqualInlinedComparison {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(v1: Number, v2: Number): Boolean {
        return (v1 as Comparable<Number>) >= v2
    }
}
