/*
 * Numeric bound checks for the validation chain. NumberValidator tests each input against a border
 * value that it fetches through a suspend provider. The companion extensions pass a
 * NumberValidator to inner(...) on an existing RuleValidator. Each fixed-value variant calls its
 * ...Func counterpart with a constant lambda. The range helpers join two bounds inside one
 * composite validator that carries its own range message.
 */
package ai.grazie.cloud.validation.validators

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.ValueValidator
import ai.grazie.cloud.validation.result.ValidationResult
import ai.grazie.cloud.validation.rules.CompositeRuleValidator
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Value must be both a Number and Comparable, so the companion lambdas can apply <, <=, > and >=
 * directly to two Values.
 */
class NumberValidator<Value>(
    private val borderValue: suspend () -> Value,
    private val comparison: (Value, Value) -> Boolean,
    override val errorMessage: suspend (Value) -> String,
    override val serializer: KSerializer<Value>,
) : ValueValidator<Value>() where Value : Number, Value : Comparable<Value> {

    override suspend fun verify(input: Value): ValidationResult {
        // The border is fetched again on every call, so a provider may move the bound between
        // checks. The input is always the first comparison argument. For example, with
        // lessThan(10) and input 7, the check is 7 < 10, which is true.
        return result(comparison(input, borderValue()), input)
    }

    companion object {
        /**
         * The provider is noinline because it is stored in the validator rather than inlined.
         * serializer() resolves from the reified Value, which is why the function is inline. The
         * message lambda calls the provider a second time, so its text shows whatever bound the
         * provider returns when the message is built.
         */
        inline fun <reified Value> RuleValidator<*, Value>.lessThanFunc(
            noinline borderValueProvider: suspend () -> Value
        ): RuleValidator<Value, Value> where Value : Number, Value : Comparable<Value> =
            inner(
                NumberValidator(
                    borderValueProvider,
                    { v1, v2 -> v1 < v2 },
                    { "Should be less than ${borderValueProvider()}" },
                    serializer()
                )
            )

        /**
         * Wraps the fixed bound in a lambda that returns it unchanged on every call.
         */
        inline fun <reified Value> RuleValidator<*, Value>.lessThan(
            borderValue: Value
        ): RuleValidator<*, Value> where Value : Number, Value : Comparable<Value> =
            lessThanFunc { borderValue }

        inline fun <reified Value> RuleValidator<*, Value>.lessThanOrEqualFunc(
            noinline borderValueProvider: suspend () -> Value
        ): RuleValidator<Value, Value> where Value : Number, Value : Comparable<Value> =
            inner(
                NumberValidator(
                    borderValueProvider,
                    { v1, v2 -> v1 <= v2 },
                    { "Should be less than or equal to ${borderValueProvider()}" },
                    serializer()
                )
            )

        inline fun <reified Value> RuleValidator<*, Value>.lessThanOrEqual(
            borderValue: Value
        ): RuleValidator<Value, Value> where Value : Number, Value : Comparable<Value> =
            lessThanOrEqualFunc { borderValue }

        inline fun <reified Value> RuleValidator<*, Value>.moreThanFunc(
            noinline borderValueProvider: suspend () -> Value
        ): RuleValidator<Value, Value> where Value : Number, Value : Comparable<Value> =
            inner(
                NumberValidator(
                    borderValueProvider,
                    { v1, v2 -> v1 > v2 },
                    { "Should be more than ${borderValueProvider()}" },
                    serializer()
                )
            )

        inline fun <reified Value> RuleValidator<*, Value>.moreThan(
            borderValue: Value
        ): RuleValidator<Value, Value> where Value : Number, Value : Comparable<Value> =
            moreThanFunc { borderValue }

        inline fun <reified Value> RuleValidator<*, Value>.moreThanOrEqualFunc(
            noinline borderValueProvider: suspend () -> Value
        ): RuleValidator<Value, Value> where Value : Number, Value : Comparable<Value> =
            inner(
                NumberValidator(
                    borderValueProvider,
                    { v1, v2 -> v1 >= v2 },
                    { "Should be more than or equal to ${borderValueProvider()}" },
                    serializer()
                )
            )

        inline fun <reified Value> RuleValidator<*, Value>.moreThanOrEqual(
            borderValue: Value
        ): RuleValidator<Value, Value> where Value : Number, Value : Comparable<Value> =
            moreThanOrEqualFunc { borderValue }

        inline fun <reified Value> RuleValidator<*, Value>.inRange(
            left: Value,
            right: Value
        ): RuleValidator<Value, Value> where Value : Number, Value : Comparable<Value> =
            with(CompositeRuleValidator) {
                // Both ends are exclusive. With left 0 and right 10, the value 5 passes, while 0
                // and 10 fail.
                compositeValidator("Should be in range ($left,$right)") {
                    moreThan(left).lessThan(right)
                }
            }

        inline fun <reified Value> RuleValidator<*, Value>.inClosedRange(
            left: Value,
            right: Value,
        ): RuleValidator<Value, Value> where Value : Number, Value : Comparable<Value> =
            with(CompositeRuleValidator) {
                // Both ends are inclusive. With left 0 and right 10, the values 0 and 10 pass,
                // while 11 fails.
                compositeValidator("Should be in closed range [$left,$right]") {
                    moreThanOrEqual(left).lessThanOrEqual(right)
                }
            }
    }
}
