/*
 * Supplies the border number given at construction, unchanged, through a suspend call.
 */
package ai.grazie.cloud.validation.validators

internal class LessThanOrEqualBorderProvider(private val borderValue: Number) : suspend () -> Number {
    override suspend fun invoke(): Number {
        return this.borderValue
    }
}
