/*
 * Writes the one-sentence description of the maximum-results parameter into a TextContentBuilder
 * when invoked.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal object TokensSearchToolMaxResultsParamDescription : (TextContentBuilder) -> Unit {
    override fun invoke(body: TextContentBuilder) {
        with(body) {
            +"Maximum number of results to return."
        }
    }
}
