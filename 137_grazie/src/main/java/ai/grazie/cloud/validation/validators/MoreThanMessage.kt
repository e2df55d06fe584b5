/*
 * Awaits the border provider and puts its result after "Should be more than", ignoring value.
 */
package ai.grazie.cloud.validation.validators

class MoreThanMessage(private val borderValueProvider: suspend () -> Any?) {
    suspend operator fun invoke(value: Number): String {
        return "Should be more than ${borderValueProvider()}"
    }
}
