package ai.grazie.cloud.validation

import ai.grazie.cloud.validation.result.ValidationResult

/**
 * Sealed root of the validators; verify checks one input and reports a ValidationResult.
 */
@ValidationDSLMarker
sealed class Validator<Value> {
    abstract suspend fun verify(input: Value): ValidationResult
}
