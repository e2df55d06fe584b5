/*
 * Checks that a value is not empty with a predicate passed in by the caller, so one validator
 * class serves strings, collections and arrays. Each companion extension picks the matching
 * isNotEmpty and a serializer resolved from the reified type, then passes the validator to inner.
 */
package ai.grazie.cloud.validation.validators

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.ValueValidator
import ai.grazie.cloud.validation.result.ValidationResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

public class NotEmptyValidator<Value>(private val isNotEmpty: Value.() -> Boolean, override val serializer: KSerializer<Value>) :
    ValueValidator<Value>() {
    override val errorMessage: suspend Value.() -> String = { "Value must not be empty" }

    /**
     * An empty string, collection or array fails: listOf() fails and listOf(0) passes.
     */
    override suspend fun verify(input: Value): ValidationResult = result(isNotEmpty(input), input)

    public companion object {
        public inline fun <reified T> RuleValidator<*, T>.notEmptyString(): RuleValidator<T, T>
                where T : CharSequence =
            inner(NotEmptyValidator(CharSequence::isNotEmpty, serializer()))

        // Both S and T are reified because the predicate refers to Collection<T> and serializer()
        // needs S.
        public inline fun <reified S, reified T> RuleValidator<*, S>.notEmpty(): RuleValidator<S, S>
                where S : Collection<T> =
            inner(NotEmptyValidator(Collection<T>::isNotEmpty, serializer()))

        public inline fun <reified T> RuleValidator<*, Array<T>>.arrayNotEmpty(): RuleValidator<Array<T>, Array<T>> =
            inner(NotEmptyValidator(Array<T>::isNotEmpty, serializer()))
    }
}
