/*
 * Turns a violation tree into an indented multi-line message and raises it as an HTTP error.
 * validate builds an EntityValidator, lets the caller's lambda add rules, verifies the entity, and
 * on failure renders the violation through buildString.
 */
package ai.grazie.cloud.validation

import ai.grazie.cloud.validation.result.RuleValidatorViolation
import ai.grazie.cloud.validation.result.ValidatorViolation
import ai.grazie.cloud.validation.result.ValueValidatorViolation
import ai.grazie.model.cloud.exceptions.HTTPStatusException

private const val indent = "    "

public fun ValidatorViolation.buildString(buffer: StringBuilder = StringBuilder("Validation failed:"), tabLevel: Int = 1): StringBuilder {
    when (this) {
        is ValueValidatorViolation -> buffer
            .appendLine()
            .append(validationStringLine("", description, actualValue, tabLevel))

        is RuleValidatorViolation -> {
            buffer
                .appendLine()
                .append(validationStringLine(path, description, actualValue, tabLevel))

            // Nested requirements recurse one level deeper and write into the same buffer, so the
            // whole tree ends up in one message.
            requirements.forEach { it.buildString(buffer, tabLevel + 1) }
        }
    }

    return buffer
}

/**
 * For example, path "name", description "must not be blank", actualValue "\"\"" and tabLevel 1
 * give four spaces, then name - must not be blank, received: "".
 */
private fun validationStringLine(
    path: String?,
    description: String,
    actualValue: String?,
    tabLevel: Int
): String =
    indent.repeat(tabLevel) +
    "${path.appendIfNotBlankAndNotNull { "$it - " }}$description${actualValue.appendIfNotBlankAndNotNull { ", received: $it" }}"

private fun String?.appendIfNotBlankAndNotNull(part: (String) -> String): String =
    if (this.isNullOrBlank()) "" else part(this)

public suspend fun <EntityType> validate(entity: EntityType, configure: EntityValidator<EntityType>.() -> Unit) {
    val validator = EntityValidator<EntityType>()
    validator.configure()

    val result = validator.verify(entity)
    result.isFailed()?.let {
        // A failure without its own respondCode is reported as 400.
        throw HTTPStatusException(it.respondCode ?: 400, it.violation.buildString().toString())
    }
}
