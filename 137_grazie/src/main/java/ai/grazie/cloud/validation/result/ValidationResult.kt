/*
 * Models a validation outcome as either the Success singleton or a Failure holding a violation and
 * an optional response code; isFailed casts to Failure and returns null for Success.
 */
package ai.grazie.cloud.validation.result

sealed interface ValidationResult {
    val isValid: Boolean

    fun isFailed(): Failure? = this as? Failure

    object Success : ValidationResult {
        override val isValid = true
    }

    class Failure(
        val respondCode: Int?,
        val violation: ValidatorViolation,
    ) : ValidationResult {
        override val isValid = false
    }

    companion object {
        fun ok() = Success

        fun fail(violation: ValidatorViolation, respondCode: Int? = null) = Failure(respondCode, violation)
    }
}
