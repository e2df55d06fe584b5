package ai.grazie.code.insight.model

/** A place in a file: its path and the offset in its text. */
data class SourcePosition<Path>(val path: Path, val offset: Int)
