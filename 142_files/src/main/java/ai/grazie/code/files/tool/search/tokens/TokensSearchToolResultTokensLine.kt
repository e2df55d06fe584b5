/*
 * Writes one Markdown line naming the searched tokens in bold-labelled code form.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal class TokensSearchToolResultTokensLine(private val result: TokensSearchTool.Result) : (MarkdownContentBuilder.LineContext) -> Unit {
    override fun invoke(body: MarkdownContentBuilder.LineContext) {
        // Tokens [foo, bar] appear as the code text "foo, bar".
        body.bold("Tokens request:").space().code(result.tokens.joinToString(", "))
    }
}
