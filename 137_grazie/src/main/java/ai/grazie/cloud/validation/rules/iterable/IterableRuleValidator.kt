/*
 * Checks each element from an iterator over the input against this rule's validators plus
 * contextual ones, stopping at the first failure. The companion extensions pass it to inner for
 * Iterable and Array sources.
 */
package ai.grazie.cloud.validation.rules.iterable

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.Validator
import ai.grazie.cloud.validation.result.ValidationResult

class IterableRuleValidator<Source, Value : Any>(
    private val iteratorProvider: (Source) -> Iterator<Value>
) : RuleValidator<Source, Value>() {
    override val name: String = ":each"
    override val description: String = "Each element must satisfy all the following rules"

    override suspend fun verifyRule(
        input: Source,
        contextualValidator: List<Validator<Value>>
    ): ValidationResult {
        val iterator = iteratorProvider(input)

        while (iterator.hasNext()) {
            val element = iterator.next()
            // Per element, inherited validators run before contextual ones; an empty input never
            // enters the loop and yields ok.
            for (validator in validators + contextualValidator) {
                val failure = validator.verify(element).isFailed()
                if (failure != null) {
                    // Reports the first failing element's violation and code under this rule's
                    // description, leaving later elements unchecked.
                    return fail(description, failure.violation, failure.respondCode)
                }
            }
        }

        return ValidationResult.ok()
    }

    companion object {
        fun <V : Any, S : Iterable<V>> RuleValidator<*, S>.each(): RuleValidator<S, V> =
            inner(IterableRuleValidator(Iterable<V>::iterator))

        fun <V : Any> RuleValidator<*, Array<V>>.arrayEach(): RuleValidator<Array<V>, V> =
            inner(IterableRuleValidator(Array<V>::iterator))
    }
}
