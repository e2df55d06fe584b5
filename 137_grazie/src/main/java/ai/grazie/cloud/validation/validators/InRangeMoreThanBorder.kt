/*
 * Hands back the same stored border value on every call.
 */
package ai.grazie.cloud.validation.validators

internal class InRangeMoreThanBorder(private val borderValue: Number) : suspend () -> Number {
  override suspend fun invoke(): Number = borderValue
}
