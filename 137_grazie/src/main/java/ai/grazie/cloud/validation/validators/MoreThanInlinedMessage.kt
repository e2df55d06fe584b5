/*
 * Builds the "Should be more than" text from the awaited provider result and ignores the checked
 * value.
 */
package ai.grazie.cloud.validation.validators

class MoreThanInlinedMessage(private val borderValueProvider: suspend () -> Any?) {
    suspend operator fun invoke(value: Number): String {
        return "Should be more than ${borderValueProvider()}"
    }
}
