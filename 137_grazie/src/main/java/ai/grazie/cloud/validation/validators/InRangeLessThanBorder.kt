/*
 * Hands back the same stored border value on every call.
 */
package ai.grazie.cloud.validation.validators

internal class InRangeLessThanBorder(private val borderValue: Number) : suspend () -> Number {
  override suspend fun invoke(): Number = borderValue
}
