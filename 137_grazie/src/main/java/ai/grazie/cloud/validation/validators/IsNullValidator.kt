/*
 * Passes only null inputs and fails all others with a fixed message.
 */
package ai.grazie.cloud.validation.validators

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.ValueValidator
import ai.grazie.cloud.validation.result.ValidationResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

public class IsNullValidator<Value>(
    override val serializer: KSerializer<Value>
) : ValueValidator<Value>() {
    override val errorMessage: suspend (input: Value) -> String = { "Value must be null" }

    /**
     * Any non-null input fails, even an empty string or zero.
     */
    override suspend fun verify(input: Value): ValidationResult =
        result(input == null, input)

    public companion object {
        // The serializer is built for the nullable type T?, so null inputs are covered. This
        // builder returns Unit and discards what inner returns.
        public inline fun <reified T> RuleValidator<*, T>.isNull() {
            inner(IsNullValidator(serializer<T?>()))
        }
    }
}
