/*
 * Attaches a numeric range check to a composite validator: a number validator for the left border,
 * then one for the right border nested beneath it.
 */
package ai.grazie.cloud.validation.validators

import ai.grazie.cloud.validation.rules.CompositeRuleValidator
import kotlinx.serialization.serializer

internal class InRangeBuilder(private val left: Number, private val right: Number) : (CompositeRuleValidator) -> Unit {
    override fun invoke(compositeValidator: CompositeRuleValidator) {
        // Each border object is passed to both its validator and its message.
        val moreThanBorder = InRangeMoreThanBorder(left)
        val lessThanBorder = InRangeLessThanBorder(right)
        // The upper-bound check is attached to the validator returned by the lower-bound check
        compositeValidator.inner(NumberValidator(moreThanBorder, InRangeMoreThanComparison, InRangeMoreThanMessage(moreThanBorder), serializer()))
            .inner(NumberValidator(lessThanBorder, InRangeLessThanComparison, InRangeLessThanMessage(lessThanBorder), serializer()))
    }
}
