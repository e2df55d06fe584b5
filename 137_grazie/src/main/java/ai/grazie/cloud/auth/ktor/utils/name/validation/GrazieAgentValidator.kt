/*
 * Checks a GrazieAgent's name and version against length, blankness, character-set and
 * reserved-word rules, and turns any violation into a message string. One EntityValidator is built
 * when the object initializes and reused by validate, which returns null when verification reports
 * no failure.
 */
package ai.grazie.cloud.auth.ktor.utils.name.validation

import ai.grazie.cloud.validation.EntityValidator
import ai.grazie.cloud.validation.RuleValidator.Companion.validate
import ai.grazie.cloud.validation.buildString
import ai.grazie.cloud.validation.rules.length
import ai.grazie.cloud.validation.validators.NoneOfValidator.Companion.noneOf
import ai.grazie.cloud.validation.validators.NotBlankValidator.Companion.notBlank
import ai.grazie.cloud.validation.validators.NumberValidator.Companion.lessThanOrEqual
import ai.grazie.cloud.validation.validators.RegexValidator.Companion.matches
import ai.grazie.model.auth.GrazieAgent

object GrazieAgentValidator {
    const val SWAP_NAME_MESSAGE: String = "Name looks like it should be a version"
    const val NAME_MESSAGE: String = "Only lower case alphabetical characters or '-' are allowed"
    const val VERSION_MESSAGE: String = "Only lower case alphabetical characters, numbers, '.' or '-' are allowed"

    private val validator: EntityValidator<GrazieAgent> = EntityValidator<GrazieAgent>().apply {
        validate(GrazieAgent::name) {
            length().lessThanOrEqual(40)
            notBlank()
            matches(Regex("^[a-z-]*$"), errorMessage = NAME_MESSAGE)
            // Rejects names equal to a release or environment label such as "latest", which the
            // name pattern alone would accept.
            noneOf(setOf("dev", "test", "prod", "latest"), errorMessage = SWAP_NAME_MESSAGE)
        }
        validate(GrazieAgent::version) {
            length().lessThanOrEqual(40)
            notBlank()
            // Unlike the name pattern, this one allows digits and '.', so "1.2-beta" passes. The
            // pattern also matches an empty string, which notBlank rejects.
            matches(Regex("^[a-z0-9-.]*$"), errorMessage = VERSION_MESSAGE)
        }
    }

    suspend fun validate(agent: GrazieAgent): String? {
        val result = validator.verify(agent)
        return result.isFailed()?.let {
            it.violation.buildString().toString()
        }
    }
}
