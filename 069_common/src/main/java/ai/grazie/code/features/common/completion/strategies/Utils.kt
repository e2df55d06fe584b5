/*
 * Set overlap as intersection size over union size, e.g. {a,b} and {b,c} give 1/3.
 */
package ai.grazie.code.features.common.completion.strategies

fun <T> calculateIoU(set: Set<T>, otherSet: Set<T>): Double {
    val intersection = set.intersect(otherSet)
    val union = set.union(otherSet)
    // Two empty sets give 0/0, which is NaN.
    return intersection.size.toDouble() / union.size
}
