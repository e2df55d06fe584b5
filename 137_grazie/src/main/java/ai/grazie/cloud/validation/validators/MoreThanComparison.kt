/*
 * Returns true only when v1 is strictly greater than v2, so 3 against 3 gives false.
 */
package ai.grazie.cloud.validation.validators

object MoreThanComparison {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(v1: Number, v2: Number): Boolean {
        return (v1 as Comparable<Number>) > v2
    }
}
