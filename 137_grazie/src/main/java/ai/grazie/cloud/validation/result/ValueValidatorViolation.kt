/*
 * Serializable violation holding a description and the rejected value as text, tagged
 * "validator_violation" when serialized.
 */
package ai.grazie.cloud.validation.result

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("validator_violation")
data class ValueValidatorViolation(
    override val description: String,
    override val actualValue: String
) : ValidatorViolation
