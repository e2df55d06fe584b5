/*
 * Writes the one-sentence description of the flag that makes token search span multiple lines into
 * a TextContentBuilder.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal object TokensSearchToolMultiLineParamDescription : (TextContentBuilder) -> Unit {
    override fun invoke(body: TextContentBuilder) {
        with(body) {
            +"A flag that determines if the search should be performed across multiple lines."
        }
    }
}
