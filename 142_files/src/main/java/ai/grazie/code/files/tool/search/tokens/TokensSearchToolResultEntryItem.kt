/*
 * Adapts one FileSystemEntry to a Markdown item body by delegating to the shared entry extension
 * on MarkdownContentBuilder.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.entry

internal class TokensSearchToolResultEntryItem(private val entry: FileSystemEntry) :
    (MarkdownContentBuilder) -> Unit {
    override fun invoke(body: MarkdownContentBuilder) {
        body.entry(entry)
    }
}
