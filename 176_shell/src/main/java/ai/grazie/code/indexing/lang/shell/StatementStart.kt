package ai.grazie.code.indexing.lang.shell

/** A statement start: [offset] of the line's start in the text, [indent] the length of the line's leading whitespace. */
data class StatementStart(val offset: Int, val indent: Int)
