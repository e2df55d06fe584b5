/*
 * Builds the text of a refinement request as one Markdown document with the absolute search path,
 * the quoted query and the workspace entry, built to a string and added as text.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.entry
import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * The sections are rendered as path, query, workspace.
 */
internal class RefinedResultsLambda<Path>(fs: FileSystemProvider.Serialization<Path>, path: Path, query: String, workspace: FileSystemEntry) : Function1<TextContentBuilder, Unit> by (fun TextContentBuilder.() {
    /**
     * The Markdown builder is finished with build() first, because the outer receiver is a
     * TextContentBuilder that only takes text.
     */
    text(MarkdownContentBuilder().apply {
        h2("Path")
        +fs.toAbsolutePathString(path)
        h2("Query")
        blockquote(query)
        h2("Workspace with depth 2")
        entry(workspace)
    }.build())
})
