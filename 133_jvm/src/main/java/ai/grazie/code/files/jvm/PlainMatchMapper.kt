/*
 * Maps each MatchResult to a TextMatch for one fixed path and line.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.TextMatch

import kotlin.text.MatchResult

class PlainMatchMapper<Path>(private val path: Path, private val lineNumber: Int) : Function1<MatchResult, TextMatch<Path>> {
    /**
     * The end index is inclusive, so an empty match at 4 yields start 4 and end 3.
     */
    override fun invoke(it: MatchResult): TextMatch<Path> = it.range.let { TextMatch(path, lineNumber, it.first, it.last) }
}
