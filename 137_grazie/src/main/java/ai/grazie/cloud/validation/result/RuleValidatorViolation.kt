/*
 * Describes a failed rule at a dotted path, with nested requirement violations; appendPath returns
 * a new copy with a parent element prefixed, so paths are built from the innermost element
 * outward.
 */
package ai.grazie.cloud.validation.result

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("rule_violation")
data class RuleValidatorViolation(
    val path: String,
    override val description: String,
    val requirements: List<ValidatorViolation>,
    override val actualValue: String? = null,
) : ValidatorViolation {
    fun appendPath(path: String) = RuleValidatorViolation(appendPathElement(path), description, requirements, actualValue)

    private fun appendPathElement(pathElement: String) = when {
        pathElement.isBlank() -> this.path
        this.path.isBlank() -> pathElement
        // Index or colon-led paths join without a dot, so "items" with "[0]" gives "items[0]",
        // while "items" with "name" gives "items.name".
        this.path.startsWith(":") || this.path.startsWith("[") -> pathElement + this.path
        else -> pathElement + "." + this.path
    }
}
