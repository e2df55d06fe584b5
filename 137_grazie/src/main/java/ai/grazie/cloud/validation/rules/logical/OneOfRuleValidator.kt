package ai.grazie.cloud.validation.rules.logical

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.Validator
import ai.grazie.cloud.validation.result.ValidationResult

class OneOfRuleValidator<Value> : LogicalRuleValidator<Value>() {
  override val description: String = "At least one of the following rules must be satisfied"

  /**
   * Verifies that a given [input] satisfies at least one validation rule defined within the validator.
   * This logical validator checks if at least one rule in [validators] (and any additional [contextualValidator])
   * is satisfied. If all rules fail, the validation is considered unsuccessful.
   *
   * @param input The input to be verified.
   * @param contextualValidator A list of additional validators applied in the specific context.
   * @return A [ValidationResult] indicating whether at least one rule is satisfied.
   */
  override suspend fun verifyRule(
    input: Value,
    contextualValidator: List<Validator<Value>>,
  ): ValidationResult {
    val violations = ArrayList<ValidationResult.Failure>()
    (validators + contextualValidator).forEach {
      val res = it.verify(input)
      // The first passing validator ends the check; any failures collected before it are dropped.
      res.isFailed()?.let { err -> violations.add(err) } ?: return ValidationResult.ok()
    }
    // Reached only if every validator failed, including when there are none. All violations are
    // nested, and the code is the highest non-null one: 400, null, 422 gives 422. It is null if no
    // failure set one.
    return fail(
      description,
      violations.map { failure -> failure.violation },
      violations.mapNotNull { failure -> failure.respondCode }.maxOrNull(),
    )
  }

  companion object {
    /**
     * Creates an [OneOfRuleValidator], applies the provided configuration to it and nests it under
     * the current [RuleValidator]. The resulting validator is then returned.
     *
     * @param config A lambda function to configure the [OneOfRuleValidator].
     */
    inline infix fun <Source, Value> RuleValidator<Source, Value>.oneOf(
      config: OneOfRuleValidator<Value>.() -> Unit
    ): RuleValidator<Value, Value> =
      inner(OneOfRuleValidator<Value>().apply(config))
  }
}
