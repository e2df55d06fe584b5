/*
 * Turns each content match from the token search into a file entry with text excerpts and passes
 * it downstream. For each match it reads the file's metadata and text through tool.fs, keeps the
 * excerpts that pass the filters, and emits a File carrying the absolute path, excerpts, metadata
 * and size. Files left with no excerpt are skipped.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.files.model.search.content.ContentSearchProvider.ContentMatch
import ai.grazie.code.files.model.text
import ai.grazie.code.files.tool.search.tokens.TokensSearchTool.Args
import ai.grazie.code.files.tool.utils.excerpt
import ai.grazie.code.files.tool.utils.FileSystemEntry.File
import ai.grazie.code.files.tool.utils.FileSystemEntry.File.Content.Excerpt

import kotlinx.coroutines.flow.FlowCollector

public class MappedCollector<T>(
    private val collector: FlowCollector<File>,
    private val tool: TokensSearchTool<T>,
    private val args: Args,
) : FlowCollector<ContentMatch<T>> {

    override suspend fun emit(value: ContentMatch<T>) {
        val document = value
        // A null metadata result is rejected by validateNotNull with the message below, before any
        // text is read.
        val metadata = validateNotNull(tool.fs.metadata(document.file)) {
            "Failed to get metadata for path: ${document.file}"
        }

        val contents = tool.fs.text(document.file)

        // Multi-line matches are kept only when args.multiLine is set, and excerpts must be
        // strictly shorter than maxSnippetSize, so one of exactly that length is dropped.
        val excerptSnippetRanges =
            document.matches.mapNotNull { if (args.multiLine || !it.isMultiline) contents.excerpt(it) else null }
                .filter { it.length < args.maxSnippetSize }.map { Excerpt.Snippet(it) }

        // When every match of a file has been filtered out, no entry is emitted for that file.
        if (excerptSnippetRanges.isEmpty()) return

        collector.emit(
            File(
                path = tool.fs.toAbsolutePathString(document.file),
                content = Excerpt(excerptSnippetRanges),
                metadata = metadata,
                fileSize = tool.fs.size(document.file)
            )
        )
    }
}
