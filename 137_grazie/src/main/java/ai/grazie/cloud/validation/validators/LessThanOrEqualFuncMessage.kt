/*
 * Builds the less-than-or-equal failure text from the border provider's value, fetched on each
 * call; v is ignored.
 */
package ai.grazie.cloud.validation.validators

internal class LessThanOrEqualFuncMessage(private val borderValueProvider: suspend () -> Any?) : (suspend (Number) -> String) {
    override suspend fun invoke(v: Number): String {
        val border = this.borderValueProvider()
        return "Should be less than or equal $border"
    }
}
