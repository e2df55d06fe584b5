/*
 * Checks that a number exceeds zero as a Double, else throws IllegalArgumentException with a
 * default or given message.
 */
package ai.grazie.code.agents.ideformer

private fun Number.isPositive(): Boolean =
    toDouble() > 0

internal inline fun <N : Number> requirePositive(value: N) {
    require(value.isPositive()) { "Required value was negative or zero." }
}

internal inline fun <N : Number> requirePositive(value: N, lazyMessage: () -> Any) {
    require(value.isPositive(), lazyMessage)
}
