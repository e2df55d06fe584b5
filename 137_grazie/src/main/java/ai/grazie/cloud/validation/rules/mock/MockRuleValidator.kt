/*
 * Collects validators from a configuration block without running them. A throwaway rule instance
 * is built, the block is applied to it with the source, and the validators it gathered are
 * returned.
 */
package ai.grazie.cloud.validation.rules.mock

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.Validator
import ai.grazie.cloud.validation.result.ValidationResult

internal class MockRuleValidator<Source, Value> private constructor() : RuleValidator<Source, Value>() {
    companion object {
        suspend fun <S, V> getContextualValidators(
            source: S,
            config: (suspend (RuleValidator<S, V>.(S) -> Unit))?
        ): List<Validator<V>> {
            // A null config yields an empty list, and no mock instance is created.
            return config?.let {
                MockRuleValidator<S, V>().apply { config(source) }.validators
            } ?: listOf()
        }
    }

    override val name = ""
    override val description = "Mock rule"
    override suspend fun verifyRule(input: Source, validator: List<Validator<Value>>): ValidationResult {
        throw IllegalAccessError("MockRule should not be used")
    }
}
