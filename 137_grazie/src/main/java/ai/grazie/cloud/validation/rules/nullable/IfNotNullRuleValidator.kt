/*
 * Checks a value only when it is present. A null value passes outright; otherwise the value must
 * satisfy every registered and contextual validator, and checking stops at the first failure.
 */
package ai.grazie.cloud.validation.rules.nullable

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.Validator
import ai.grazie.cloud.validation.result.ValidationResult

class IfNotNullRuleValidator<Value> : RuleValidator<Value, Value>() {
    companion object {
        suspend inline fun <T> RuleValidator<*, T>.ifNotNull(config: suspend RuleValidator<*, T>.() -> Unit): RuleValidator<*, T> =
            inner(IfNotNullRuleValidator<T>()).also { it.config() }
    }

    override val name: String = ""
    override val description: String = "If value is not null all of following rules must be satisfied"

    override suspend fun verifyRule(input: Value, contextualValidator: List<Validator<Value>>): ValidationResult {
        // Null short-circuits to ok, so the nested validators never receive a null input.
        if (input == null) return ValidationResult.ok()

        for (v in validators + contextualValidator) {
            v.verify(input).isFailed()?.let {
                // The first failure's violation and response code are passed upward under this
                // rule's description.
                return fail(description, it.violation, it.respondCode)
            }
        }
        return ValidationResult.ok()
    }
}
