/*
 * Holds one edit step, made of its type and an element; Diff.apply reads the element only for
 * INSERT.
 */
package ai.grazie.code.features.diff

import kotlinx.serialization.Serializable

@Serializable
public data class DiffOperation<out T>(
    public val type: Type,
    public val value: T,
) {
    @Serializable
    public enum class Type { KEEP, DELETE, INSERT; }
}
