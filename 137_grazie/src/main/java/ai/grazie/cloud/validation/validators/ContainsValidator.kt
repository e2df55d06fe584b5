/*
 * Checks that an iterable input holds a given element, using equality through Kotlin's `in`. A
 * builder extension attaches this check to a rule.
 */
package ai.grazie.cloud.validation.validators

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.ValueValidator
import ai.grazie.cloud.validation.result.ValidationResult
import ai.grazie.utils.json.JSON
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

public class ContainsValidator<Value : Any, I : Iterable<Value>>(
    private val value: Value,
    override val errorMessage: suspend (input: I) -> String,
    override val serializer: KSerializer<I>
) : ValueValidator<I>() {
    /**
     * For value "b", listOf("a", "b") passes, while any empty iterable fails.
     */
    override suspend fun verify(input: I): ValidationResult =
        result(value in input, input)

    public companion object {
        // The message ignores the input and names only the expected value; reified S lets
        // serializer() find the KSerializer at the call site.
        public inline fun <reified V : Any, reified S : Iterable<V>> RuleValidator<*, S>.supports(value: V): RuleValidator<S, S> =
            inner(ContainsValidator(value, { _ -> "Should support ${JSON.string(value)}" }, serializer()))
    }
}
