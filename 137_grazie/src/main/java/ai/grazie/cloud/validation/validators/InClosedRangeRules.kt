/*
 * Chains a lower-border and an upper-border rule, both allowing equality, onto the given composite
 * validator, so values on either border pass.
 */
package ai.grazie.cloud.validation.validators

import ai.grazie.cloud.validation.rules.CompositeRuleValidator

internal class InClosedRangeRules(private val left: Number, private val right: Number) : RulesFunction<Number> {
  override fun invoke(compositeValidator: CompositeRuleValidator<Number>) {
    with(NumberValidator) {
      compositeValidator
        .moreThanOrEqual(left)
        .lessThanOrEqual(right)
    }
  }
}
