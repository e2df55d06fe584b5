/*
 * Returns true when v1 is at least v2, so 3 against 3 gives true.
 */
package ai.grazie.cloud.validation.validators

object MoreThanOrEqualFuncComparison {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(v1: Number, v2: Number): Boolean {
        return (v1 as Comparable<Number>) >= v2
    }
}
