/*
 * Shared contract for serializable violations: a description plus the optional offending value.
 */
package ai.grazie.cloud.validation.result

import kotlinx.serialization.Serializable

@Serializable
sealed interface ValidatorViolation {
    val description: String
    val actualValue: String?
}
