package ai.grazie.code.features.common.completion.context

import ai.grazie.DataHolder

/**
 * A piece of context for a completion: the [content] taken from [path], where it came from ([origin], e.g. the path
 * collector that found the file) and what it is ([type]). Scorers and pickers attach their values to it by key.
 */
class CollectedContext<out Path>(
    val path: Path,
    val content: String,
    val origin: String,
    val type: ContextType,
) : DataHolder() {
    override fun toString(): String = "CollectedContext($path, $origin$type, ${content.length} chars)"
}

/** What a collected context holds. */
enum class ContextType {
    File,
    Snippet,
    Declarations,
}
