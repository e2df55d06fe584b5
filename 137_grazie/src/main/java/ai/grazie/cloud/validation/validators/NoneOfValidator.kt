/*
 * Rejects a value equal to any element of a given collection. A builder extension attaches this
 * check with an optional custom message.
 */
package ai.grazie.cloud.validation.validators

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.ValueValidator
import ai.grazie.cloud.validation.result.ValidationResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

public class NoneOfValidator<Value : Any>(
    private val values: Iterable<Value>,
    override val errorMessage: suspend (input: Value) -> String,
    override val serializer: KSerializer<Value>
) : ValueValidator<Value>() {
    /**
     * With values [1, 2], input 2 fails and 3 passes; an empty collection lets every input pass.
     */
    override suspend fun verify(input: Value): ValidationResult =
        result(input !in values, input)

    public companion object {
        public inline fun <reified Value : Any> RuleValidator<*, Value>.noneOf(
            values: Iterable<Value>,
            errorMessage: String? = null
        ): RuleValidator<Value, Value> = inner(
            NoneOfValidator(
                values,
                { errorMessage ?: "Value should not be one of $values" },
                serializer()
            )
        )
    }
}
