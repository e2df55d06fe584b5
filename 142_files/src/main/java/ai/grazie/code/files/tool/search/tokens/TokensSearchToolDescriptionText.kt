/*
 * Writes the search tool's description as four fixed sentences into a TextContentBuilder when
 * invoked.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal object TokensSearchToolDescriptionText : (TextContentBuilder) -> Unit {
    override fun invoke(body: TextContentBuilder) {
        // with(body) makes the builder the receiver, so each unary plus on a string resolves
        // against it.
        with(body) {
            +"Searches file content for the presence of specified text tokens."
            +"Finds files containing ALL 'tokens' within single line by default or mutiple lines if 'multi_line' parameter is set to true."
            +"Returns a list of matching file paths, contents and snippets"
            +"The search starting point is defined by the 'path' parameter."
        }
    }
}
