/*
 * Renders each entry of a search result as one Markdown list item via
 * TokensSearchToolResultEntryItem.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal class TokensSearchToolResultEntriesList(private val result: TokensSearchTool.Result) : (MarkdownContentBuilder.ListContext) -> Unit {
    override fun invoke(body: MarkdownContentBuilder.ListContext) {
        // An empty result adds no items.
        for (entry in result.entries) {
            body.item(TokensSearchToolResultEntryItem(entry))
        }
    }
}
