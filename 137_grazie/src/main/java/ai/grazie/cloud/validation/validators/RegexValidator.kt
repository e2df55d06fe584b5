/*
 * Checks that a whole character sequence matches a regular expression, and adds an extension that
 * chains this check onto a rule validator.
 */
package ai.grazie.cloud.validation.validators

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.ValueValidator
import ai.grazie.cloud.validation.result.ValidationResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

class RegexValidator<Value : CharSequence>(
    val regex: Regex,
    override val errorMessage: suspend (Value) -> String,
    override val serializer: KSerializer<Value>
) : ValueValidator<Value>() {
    /**
     * The pattern must match the entire input: "ab" fails against Regex("a"), so a partial hit
     * does not count.
     */
    override suspend fun verify(input: Value): ValidationResult =
        result(regex.matches(input), input)

    companion object {
        // Reified T lets serializer<T>() resolve at the call site, and a null errorMessage falls
        // back to text quoting the pattern.
        inline fun <reified T : CharSequence> RuleValidator<*, T>.matches(
            regex: Regex,
            errorMessage: String? = null
        ): RuleValidator<T, T> = inner(
            RegexValidator(
                regex,
                { errorMessage ?: "Value must satisfy regex \"$regex\"" },
                serializer<T>()
            )
        )
    }
}
