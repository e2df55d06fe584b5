/*
 * Awaits the border provider and appends its result to "Should be more than or equal"; value is
 * unused.
 */
package ai.grazie.cloud.validation.validators

class MoreThanOrEqualInlinedMessage(private val borderValueProvider: suspend () -> Any?) {
    suspend operator fun invoke(value: Number): String {
        return "Should be more than or equal ${borderValueProvider()}"
    }
}
