/*
 * Runs each input through a suspend transform and checks the transformed value with this rule's
 * own validators plus any contextual ones, stopping at the first failure. A failure is reported
 * under the "Transform rule" description. The companion extension attaches such a rule to an
 * existing rule.
 */
package ai.grazie.cloud.validation.rules.transform

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.Validator
import ai.grazie.cloud.validation.result.ValidationResult

public class TransformRuleValidator<Source, Value>(
    override val name: String,
    public val transform: suspend (Source) -> Value
) : RuleValidator<Source, Value>() {
    override val description: String = "Transform rule"

    /**
     * If both validator lists are empty, the loop never runs, the transform is never called, and
     * the result is ok.
     */
    override suspend fun verifyRule(input: Source, contextualValidator: List<Validator<Value>>): ValidationResult {
        // Each validator checks a freshly transformed input; the first failure wins.
        (validators + contextualValidator).forEach {
            // The transform is called again for every validator, so its side effects repeat; a
            // failure keeps the failed check's violation and respond code.
            it.verify(transform(input)).isFailed()?.let { failure ->
                return fail(description, failure.violation, failure.respondCode)
            }
        }
        return ValidationResult.ok()
    }

    public companion object {
        public fun <S, V> RuleValidator<*, S>.transform(name: String, transform: suspend (S) -> V): RuleValidator<S, V> {
            // A blank name such as "" or "  " throws IllegalArgumentException before any validator
            // is built.
            require(name.isNotBlank())
            return inner(TransformRuleValidator<S, V>(":" + name, transform))
        }
    }
}
