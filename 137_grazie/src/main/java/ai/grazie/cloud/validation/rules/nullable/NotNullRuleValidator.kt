/*
 * Requires a value to be present, then checks it against the registered and contextual validators
 * in order and returns the first failure found.
 */
package ai.grazie.cloud.validation.rules.nullable

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.Validator
import ai.grazie.cloud.validation.result.ValidationResult

/**
 * RuleValidator for not null value
 */
class NotNullRuleValidator<Value> : RuleValidator<Value, Value>() {
    /**
     * The default empty config lets callers require presence without adding further rules.
     */
    companion object {
        /**
         * Creates required field validator chain
         */
        inline fun <reified T> RuleValidator<*, T>.notNull(config: RuleValidator<*, T>.() -> Unit = {}): RuleValidator<T, T> =
            inner(NotNullRuleValidator<T>()).also { it.config() }
    }

    override val name = ""
    override val description = "Should be not null"

    override suspend fun verifyRule(input: Value, contextualValidator: List<Validator<Value>>): ValidationResult {
        // A null input fails with status 400 and an empty violation list before any nested
        // validator runs.
        if (input == null) return fail(description, listOf(), 400)

        for (v in validators + contextualValidator) {
            v.verify(input).isFailed()?.let {
                return fail(description, it.violation, it.respondCode)
            }
        }
        return ValidationResult.ok()
    }
}
