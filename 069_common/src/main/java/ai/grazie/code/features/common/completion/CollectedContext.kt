package ai.grazie.code.features.common.completion

/**
 * Represents a collected context for a specific [Path].
 * Also contains an [origin] describing where the context came from.
 */
public data class CollectedContext<out Path>(val path: Path, val content: List<String>, val origin: String)
