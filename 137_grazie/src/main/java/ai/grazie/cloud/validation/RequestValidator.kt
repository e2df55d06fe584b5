/*
 * Contract for checking a value together with its request headers and call parameters, reporting
 * the outcome as a ValidationResult.
 */
package ai.grazie.cloud.validation

import ai.grazie.cloud.validation.result.ValidationResult
import ai.grazie.model.cloud.HeaderCollection

interface RequestValidator<Value> {
    /**
     * @param input the input to validate.
     *
     */
    suspend fun verify(headers: HeaderCollection, callParameters: Map<String, List<String>>, input: Value): ValidationResult
}
