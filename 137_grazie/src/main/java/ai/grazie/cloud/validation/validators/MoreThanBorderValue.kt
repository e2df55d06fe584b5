/*
 * Wraps a fixed border Number and returns it unchanged from a suspending invoke.
 */
package ai.grazie.cloud.validation.validators

class MoreThanBorderValue(private val borderValue: Number) {
    suspend operator fun invoke(): Number {
        return borderValue
    }
}
