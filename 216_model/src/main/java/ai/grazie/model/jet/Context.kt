package ai.grazie.model.jet

import kotlinx.serialization.Serializable

/** A piece of context sent with a code completion: its [type] (where it came from), its file [path] and [content]. */
@Serializable
data class ContextItem(val type: String, val path: String, val content: String)

/** The context sent with a code completion, in the order the model reads it. */
@Serializable
class Context(val items: Array<ContextItem>) {
    override fun equals(other: Any?): Boolean = other is Context && other.items.contentEquals(items)
    override fun hashCode(): Int = items.contentHashCode()
    override fun toString(): String = items.contentToString()
}
