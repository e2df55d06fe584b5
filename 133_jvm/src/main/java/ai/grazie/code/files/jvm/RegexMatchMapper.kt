/*
 * Converts a regex MatchResult into a TextMatch bound to this path and line number.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.TextMatch

import kotlin.text.MatchResult

class RegexMatchMapper<Path>(private val path: Path, private val lineNumber: Int) : Function1<MatchResult, TextMatch<Path>> {
    /**
     * A match range of 2..5 yields start 2 and inclusive end 5.
     */
    override fun invoke(it: MatchResult): TextMatch<Path> = it.range.let { TextMatch(path, lineNumber, it.first, it.last) }
}
