package ai.grazie.code.indexing.lang.shell

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode

/**
 * A contiguous `[start, end)` range of the source covered by one [tree].
 * [tree] is `null` for raw regions that could not be parsed without errors.
 *
 * [scopes] are the cleaned header labels of the shell blocks the statements inside this
 * region belong to, outermost first (e.g. `for f in *.conf`). Top-level regions have an
 * empty chain.
 */
internal class ShellRegion(
    val start: Int,
    val end: Int,
    val tree: EmbSyntaxNode?,
    val scopes: List<String>,
)
