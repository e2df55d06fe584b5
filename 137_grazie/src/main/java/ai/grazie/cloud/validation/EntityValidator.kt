/*
 * Names the validator that validate builds; adds no members of its own.
 */
package ai.grazie.cloud.validation

import ai.grazie.cloud.validation.rules.logical.AllOfRuleValidator

public class EntityValidator<Entity> : AllOfRuleValidator<Entity>()
