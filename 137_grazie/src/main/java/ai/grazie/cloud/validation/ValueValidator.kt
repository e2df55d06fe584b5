package ai.grazie.cloud.validation

import ai.grazie.cloud.validation.result.ValidationResult
import ai.grazie.cloud.validation.result.ValueValidatorViolation
import ai.grazie.utils.json.JSON

import kotlinx.serialization.KSerializer

/**
 * Base for validators that judge a single value. Subclasses decide validity and call result, which
 * on failure builds the message with errorMessage and records the value as JSON text produced with
 * serializer.
 */
abstract class ValueValidator<Value> : Validator<Value>() {
    protected abstract val errorMessage: suspend (Value) -> String

    protected abstract val serializer: KSerializer<Value>

    protected suspend fun result(isValid: Boolean, actualValue: Value): ValidationResult =
        if (isValid) ValidationResult.ok() else fail(actualValue)

    protected suspend fun result(isValid: Boolean): ValidationResult = if (isValid) ValidationResult.ok() else fail()

    @Suppress("UNCHECKED_CAST")
    private suspend fun fail(actualValue: Value? = null): ValidationResult.Failure {
        // The result overload without a value passes null through this cast, so errorMessage must
        // cope with null.
        val message = errorMessage(actualValue as Value)
        return fail(message, actualValue)
    }

    /**
     * A null value is recorded as the text null instead of being serialized.
     */
    protected fun fail(error: String, actualValue: Value?): ValidationResult.Failure = ValidationResult.fail(
        ValueValidatorViolation(
            description = error,
            actualValue = actualValue?.let { JSON.Default.string(serializer, it) } ?: "null",
        )
    )
}
