/*
 * Builds failure text by calling the border provider on each invocation, e.g. "Should be less than
 * 10".
 */
package ai.grazie.cloud.validation.validators

internal class InRangeLessThanMessage(private val borderValueProvider: suspend () -> Number) : suspend (Number) -> String {
  override suspend fun invoke(value: Number) = "Should be less than ${borderValueProvider()}"
}
