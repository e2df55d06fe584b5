/*
 * Extension functions that turn a RuleValidator of some value into one of a derived value, such as
 * a length, size, key set, credit amount, float or millisecond count, so that number rules like
 * lessThanOrEqual can follow. Each uses transform with a label naming the derived value, and one
 * builds a composite rule for optional string arrays.
 */
package ai.grazie.cloud.validation.rules

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.rules.iterable.IterableRuleValidator
import ai.grazie.cloud.validation.rules.logical.OneOfRuleValidator
import ai.grazie.cloud.validation.rules.nullable.NotNullRuleValidator
import ai.grazie.cloud.validation.rules.transform.TransformRuleValidator.Companion.transform
import ai.grazie.cloud.validation.validators.IsNullValidator
import ai.grazie.cloud.validation.validators.NumberValidator.Companion.lessThanOrEqual
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.money.Credit
import ai.grazie.utils.mpp.number.FixedPrecisionFloat
import ai.grazie.utils.mpp.time.Timestamp
import kotlinx.serialization.serializer

fun <T : CharSequence> RuleValidator<*, T>.length(): RuleValidator<T, Int> = transform("length") { it.length }
fun <T : Collection<*>> RuleValidator<*, T>.size(): RuleValidator<T, Int> = transform("size") { it.size }
fun <T> RuleValidator<*, Array<T>>.arraySize(): RuleValidator<Array<T>, Int> = transform("size") { it.size }

/** Use for optional string arrays */
fun RuleValidator<*, Array<String>?>.stringArrayIsNullOrLimited(arrayMaxSize: Int, itemMaxLength: Int): RuleValidator<Array<String>?, Array<String>?> {
	// The rule gets two inner branches: one for a null array and one for a non-null array.
	val validator = OneOfRuleValidator<Array<String>?>()
	validator.inner(IsNullValidator(serializer()))
	// The cast retypes the non-null branch so array rules such as arraySize can be chained on it.
	@Suppress("UNCHECKED_CAST")
	val notNull = validator.inner(NotNullRuleValidator<Array<String>?>()) as RuleValidator<Array<String>?, Array<String>>
	// With arrayMaxSize 2, a three-element array gives size 3, which fails lessThanOrEqual.
	RuleValidator.withContentTooLarge(notNull.arraySize().lessThanOrEqual(arrayMaxSize))
	// arrayEach checks each string in the array, so a single string longer than itemMaxLength
	// fails the rule.
	RuleValidator.withContentTooLarge(with(IterableRuleValidator) { notNull.arrayEach<String>() }.length().lessThanOrEqual(itemMaxLength))
	// The finished composite is attached to the receiver and returned.
	return inner(validator)
}

fun <T : Attributes> RuleValidator<*, T>.keys(): RuleValidator<T, Array<Attributes.Key>> = transform("keys") { it.keys }

fun RuleValidator<*, Credit>.amount(): RuleValidator<Credit, FixedPrecisionFloat> = transform("amount") { it.amount }

fun RuleValidator<*, FixedPrecisionFloat>.asFloat() = transform("asFloat") { it.asFloat() }
fun RuleValidator<*, Timestamp>.millis() = transform("millis") { it.millis }
