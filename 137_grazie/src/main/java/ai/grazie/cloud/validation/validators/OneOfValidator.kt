/*
 * Checks that a value belongs to a fixed collection and adds builder extensions that attach this
 * check to a rule chain. Each extension wraps a OneOfValidator through inner, takes the serializer
 * for the reified type, and differs only in its default message and input form.
 */
package ai.grazie.cloud.validation.validators

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.ValueValidator
import ai.grazie.cloud.validation.result.ValidationResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

public class OneOfValidator<Value>(
  private val values: Iterable<Value>,
  override val errorMessage: suspend (Value) -> String,
  override val serializer: KSerializer<Value>
) : ValueValidator<Value>() {
  override suspend fun verify(input: Value): ValidationResult {
    // Membership uses contains, so Value equality decides, and an empty collection rejects every
    // input.
    return result(values.contains(input), input)
  }

  public companion object {
    public inline fun <reified Value> RuleValidator<*, Value>.oneOf(
      values: Iterable<Value>,
      errorMessage: String? = null
    ): RuleValidator<Value, Value> =
      inner(OneOfValidator<Value>(values, { errorMessage ?: "Value expected to be one of $values" }, serializer()))

    public inline fun <reified Value> RuleValidator<*, Value>.oneOf(
      values: Array<Value>,
      errorMessage: String? = null
    ): RuleValidator<Value, Value> =
      oneOf(values.toList(), errorMessage)

    public inline fun <reified Value> RuleValidator<*, Value>.oneOfSupported(
      supportedValues: Iterable<Value>,
      noinline message: (suspend (Value) -> String)? = null
    ): RuleValidator<Value, Value> =
      inner(OneOfValidator<Value>(supportedValues, message ?: { "Value is not supported. List of supported values: $supportedValues" }, serializer()))

    /**
     * No message is passed here, so the default "not supported" text always applies.
     */
    public inline fun <reified Value> RuleValidator<*, Value>.oneOfSupported(
      vararg supportedValues: Value,
    ): RuleValidator<Value, Value> =
      oneOfSupported(supportedValues.toList())
  }
}
