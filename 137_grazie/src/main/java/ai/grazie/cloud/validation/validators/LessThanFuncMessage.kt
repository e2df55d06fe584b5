/*
 * Builds the less-than failure text from the border provider's value, fetched on each call; the
 * checked value v is ignored.
 */
package ai.grazie.cloud.validation.validators

internal class LessThanFuncMessage(private val borderValueProvider: suspend () -> Any?) : (suspend (Number) -> String) {
    override suspend fun invoke(v: Number): String {
        val border = this.borderValueProvider()
        return "Should be less than $border"
    }
}
