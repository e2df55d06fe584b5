/*
 * Builds the "Should be more than or equal" text from the awaited border, leaving value unread.
 */
package ai.grazie.cloud.validation.validators

class MoreThanOrEqualMessage(private val borderValueProvider: suspend () -> Any?) {
    suspend operator fun invoke(value: Number): String {
        return "Should be more than or equal ${borderValueProvider()}"
    }
}
