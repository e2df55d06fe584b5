/*
 * Holds the fixed border Number and gives it back unchanged from a suspending invoke.
 */
package ai.grazie.cloud.validation.validators

class MoreThanOrEqualBorderValue(private val borderValue: Number) {
    suspend operator fun invoke(): Number {
        return borderValue
    }
}
