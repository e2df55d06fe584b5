/*
 * Sealed base shared by AllOfRuleValidator and OneOfRuleValidator, passing input through
 * unchanged.
 */
package ai.grazie.cloud.validation.rules.logical

import ai.grazie.cloud.validation.RuleValidator

sealed class LogicalRuleValidator<Value>: RuleValidator<Value, Value>() {
  override val name: String = ""
}
