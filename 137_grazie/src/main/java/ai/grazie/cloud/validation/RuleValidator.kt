package ai.grazie.cloud.validation

import ai.grazie.cloud.validation.result.RuleValidatorViolation
import ai.grazie.cloud.validation.result.ValidationResult
import ai.grazie.cloud.validation.result.ValidatorViolation
import ai.grazie.cloud.validation.rules.logical.AllOfRuleValidator
import ai.grazie.cloud.validation.rules.transform.TransformRuleValidator.Companion.transform
import kotlin.reflect.KProperty1

/**
 * A rule over a [Source] whose nested [validators] check a [Value] taken from it, e.g. a property
 * or the length of a text. A failure names the rule ([name], [description]) and nests the
 * violations of its nested validators.
 */
abstract class RuleValidator<Source, Value> : Validator<Source>() {
    abstract val name: String
    abstract val description: String

    private val nested = ArrayList<Validator<Value>>()
    val validators: List<Validator<Value>> get() = nested

    /**
     * The status a failure of this rule is answered with, instead of the one of its nested rules.
     */
    var respondCode: Int? = null

    abstract suspend fun verifyRule(input: Source, contextualValidator: List<Validator<Value>>): ValidationResult

    override suspend fun verify(input: Source): ValidationResult {
        val result = verifyRule(input, emptyList())
        val failure = result.isFailed() ?: return result
        return respondCode?.let { ValidationResult.fail(failure.violation, it) } ?: failure
    }

    /**
     * Adds a nested rule and returns it, so further rules nest below it.
     */
    fun <Inner, R : RuleValidator<Value, Inner>> inner(rule: R): R = rule.also { nested.add(it) }

    /**
     * Adds a check of the value itself; further rules chained on the result run after it.
     */
    @Suppress("UNCHECKED_CAST")
    fun inner(validator: ValueValidator<in Value>): RuleValidator<Value, Value> =
        inner(AllOfRuleValidator<Value>().also { (it as RuleValidator<Value, Value>).nested.add(validator as Validator<Value>) })

    protected fun fail(description: String, violation: ValidatorViolation, respondCode: Int?): ValidationResult.Failure =
        fail(description, listOf(violation), respondCode)

    protected fun fail(
        description: String,
        violations: List<ValidatorViolation>,
        respondCode: Int?,
        actualValue: String? = null,
    ): ValidationResult.Failure =
        ValidationResult.fail(RuleValidatorViolation(name, description, violations, actualValue), respondCode)

    companion object {
        /**
         * Checks the [property] of the entity with the rules that [config] adds.
         */
        fun <S, V> RuleValidator<*, S>.validate(property: KProperty1<S, V>, config: RuleValidator<S, V>.() -> Unit): RuleValidator<S, V> =
            transform(property.name) { entity: S -> property.get(entity) }.also(config)

        /**
         * Answers a failure of [rule] with "413 Content Too Large".
         */
        fun <S, V> withContentTooLarge(rule: RuleValidator<S, V>): RuleValidator<S, V> = rule.also { it.respondCode = 413 }
    }
}
