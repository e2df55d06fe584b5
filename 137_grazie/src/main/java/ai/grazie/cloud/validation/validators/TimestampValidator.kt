/*
 * Checks a timestamp against a border value that a suspend provider supplies each time a check
 * runs. The companion's extension functions build such a validator with a strict millisecond
 * comparison and attach it to an existing rule through inner. The fixed-value variants wrap their
 * value in a provider that always returns it.
 */
package ai.grazie.cloud.validation.validators

import ai.grazie.cloud.validation.RuleValidator
import ai.grazie.cloud.validation.ValueValidator
import ai.grazie.cloud.validation.result.ValidationResult
import ai.grazie.utils.mpp.time.Timestamp
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

public class TimestampValidator(
    private val borderValue: suspend () -> Timestamp,
    private val comparison: (Timestamp, Timestamp) -> Boolean,
    override val errorMessage: suspend (Timestamp) -> String,
    override val serializer: KSerializer<Timestamp>
) : ValueValidator<Timestamp>() {

    override suspend fun verify(input: Timestamp): ValidationResult {
        // The input is the first argument, so comparison(input, border) decides the outcome, which
        // is passed to result along with the input.
        return result(comparison(input, borderValue()), input)
    }

    public companion object {
        public fun RuleValidator<*, Timestamp>.earlierThanFunc(
            borderValueProvider: suspend () -> Timestamp
        ): RuleValidator<Timestamp, Timestamp> {
            return inner(
                TimestampValidator(
                    borderValue = borderValueProvider,
                    comparison = { v1, v2 -> v1.millis < v2.millis },
                    errorMessage = { "Should be earlier than ${borderValueProvider()}" },
                    serializer = serializer()
                )
            )
        }

        public fun RuleValidator<*, Timestamp>.earlierThan(borderValue: Timestamp): RuleValidator<Timestamp, Timestamp> {
            return earlierThanFunc { borderValue }
        }

        public fun RuleValidator<*, Timestamp>.laterThanFunc(
            borderValueProvider: suspend () -> Timestamp
        ): RuleValidator<Timestamp, Timestamp> {
            return inner(
                TimestampValidator(
                    borderValue = borderValueProvider,
                    comparison = { v1, v2 -> v1.millis > v2.millis },
                    errorMessage = { "Should be later than ${borderValueProvider()}" },
                    serializer = serializer()
                )
            )
        }

        public fun RuleValidator<*, Timestamp>.laterThan(borderValue: Timestamp): RuleValidator<Timestamp, Timestamp> {
            return laterThanFunc { borderValue }
        }
    }
}
