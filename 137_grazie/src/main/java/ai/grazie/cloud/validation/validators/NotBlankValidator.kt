/*
 * Rejects character sequences that are empty or only whitespace, and gives a notBlank extension
 * that adds this check to a rule chain.
 */
package ai.grazie.cloud.validation.validators

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.ValueValidator
import ai.grazie.cloud.validation.result.ValidationResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

public class NotBlankValidator<Value : CharSequence>(override val serializer: KSerializer<Value>) :
    ValueValidator<Value>() {
    override val errorMessage: suspend Value.() -> String = { "Value must not be blank" }

    /**
     * Passes only if some character is not whitespace: "" and "  " fail, " a" passes.
     */
    override suspend fun verify(input: Value): ValidationResult = result(!input.isBlank(), input)

    public companion object {
        // T is reified so serializer() can build the KSerializer for T at the call site.
        public inline fun <reified T> RuleValidator<*, T>.notBlank(): RuleValidator<T, T>
                where T : CharSequence =
            inner(NotBlankValidator(serializer()))
    }
}
