package ai.grazie.cloud.validation.rules

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.Validator
import ai.grazie.cloud.validation.result.ValidationResult

/**
 * Several rules reported as one: a failure of any of them is told with this rule's [description]
 * alone, e.g. "Should be in range (1,5)".
 */
class CompositeRuleValidator<Value>(override val description: String) : RuleValidator<Value, Value>() {
    override val name: String = ""

    override suspend fun verifyRule(input: Value, contextualValidator: List<Validator<Value>>): ValidationResult {
        for (validator in validators + contextualValidator) {
            validator.verify(input).isFailed()?.let { return fail(description, emptyList(), it.respondCode, it.violation.actualValue) }
        }
        return ValidationResult.ok()
    }

    companion object {
        fun <Value> RuleValidator<*, Value>.compositeValidator(
            description: String,
            rules: CompositeRuleValidator<Value>.() -> Unit,
        ): RuleValidator<Value, Value> = inner(CompositeRuleValidator<Value>(description).apply(rules))
    }
}
