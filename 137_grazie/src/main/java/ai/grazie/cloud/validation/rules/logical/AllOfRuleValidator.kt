package ai.grazie.cloud.validation.rules.logical

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.Validator
import ai.grazie.cloud.validation.result.ValidationResult
import ai.grazie.cloud.validation.result.ValueValidatorViolation

open class AllOfRuleValidator<Value> : LogicalRuleValidator<Value>() {
  override val description: String = "All the following rules must be satisfied"

  /**
   * Verifies that a given [input] satisfies a collection of validation rules defined within the validator.
   * This logical validator ensures that all rules in [validators] (and any additional [contextualValidator])
   * are satisfied. If any of the rules fail, the validation is considered unsuccessful and the first failure
   * is reported.
   *
   * @param input The input to be verified.
   * @param contextualValidator A list of additional validators applied in the specific context.
   * @return A [ValidationResult] indicating whether the [input] satisfies all the rules.
   */
  override suspend fun verifyRule(
    input: Value,
    contextualValidator: List<Validator<Value>>,
  ): ValidationResult {
    (validators + contextualValidator).forEach {
      // Validators run in order, own rules before contextual ones, and the first failure returns
      // at once, so later validators never run. A ValueValidatorViolation is reported as is, with
      // its actual value; any other violation is nested under this rule's description.
      it.verify(input).isFailed()?.let { failure ->
        return when (val violation = failure.violation) {
          is ValueValidatorViolation -> fail(violation.description, emptyList(), failure.respondCode, violation.actualValue)
          else -> fail(description, failure.violation, failure.respondCode)
        }
      }
    }

    // Also reached when there are no validators at all, so an empty rule set passes.
    return ValidationResult.ok()
  }

  companion object {
    /**
     * Creates an [AllOfRuleValidator], applies the provided configuration to it and nests it under
     * the current [RuleValidator]. The resulting validator is then returned.
     *
     * @param config A lambda function to configure the [AllOfRuleValidator].
     */
    infix fun <Source, Value> RuleValidator<Source, Value>.allOf(
      config: AllOfRuleValidator<Value>.() -> Unit
    ): RuleValidator<Value, Value> =
      inner(AllOfRuleValidator<Value>().apply(config))
  }
}
