/*
 * Builds a summary of a directory tree by walking it depth first. Files go to the per-file
 * summarizer, and subfolders recurse back into the same method. The child summaries are joined
 * into one text listing, which is either used as-is or condensed by a content summarizer that
 * shares the same prompt executor. The optional request is passed unchanged to every level.
 */
package ai.grazie.code.features.reposum.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.reposum.model.FileSummary
import ai.grazie.code.features.reposum.model.FolderSummary
import ai.grazie.code.features.reposum.model.Summary
import ai.grazie.code.features.summarize.ContentSummarizerFeature
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.text.text

public class SummarizeFolderFeature<Path>(
    private val executor: CodePromptExecutor,
    private val file: SummarizeFileFeature<Path>,
    private val select: FileSystemProvider.Select<Path>,
) : AiCodeFeature {
    private val summarizeContent = ContentSummarizerFeature(executor)

    public suspend fun summarize(path: Path, request: String? = null): FolderSummary {
        val content = mutableListOf<Summary>()
        for (entry in select.list(path)) {
            // Entries whose metadata is null, or whose type is neither File nor Directory, are
            // skipped and add nothing to the content.
            val metadata = select.metadata(entry)
            when (metadata?.type) {
                FileMetadata.FileType.File -> file.summarize(entry, request).let(content::add)
                FileMetadata.FileType.Directory -> summarize(entry, request).let(content::add)
                else -> {}
            }
        }
        // A folder whose entries were all skipped also counts as empty, so it returns this fixed
        // text without any model call.
        if (content.isEmpty()) {
            return FolderSummary(
                summary = "The folder is empty and contains no files or subfolders",
                path = select.toAbsolutePathString(path),
                contents = emptyList(),
            )
        }
        val leafMessage = text {
            +"The folder contains the following entries with their summaries:"
            for (entry in content) {
                when (entry) {
                    is FileSummary -> {
                        +"File: ${entry.path}"
                        +"Summary: ${entry.summary}"
                    }
                    is FolderSummary -> {
                        +"Subfolder: ${entry.path}"
                        +"Summary: ${entry.summary}"
                    }
                }
            }
        }
        // A single entry is described directly, without asking the summarizer
        if (content.size == 1) {
            return FolderSummary(
                summary = leafMessage,
                path = select.toAbsolutePathString(path),
                contents = content,
            )
        }
        // Only reached with two or more entries; for example, a folder with two files sends both
        // of their summaries in one listing.
        val summary = summarizeContent.summarize(content = leafMessage, request)
        val folderSummary = FolderSummary(
            summary = summary.summary,
            path = select.toAbsolutePathString(path),
            contents = content,
        )
        // Only this branch logs; empty and single-entry folders return earlier without logging.
        logger.info { "Type: Folder; Path: ${folderSummary.path}; Summary: ${folderSummary.summary}" }
        return folderSummary
    }

    public companion object {
        /**
         * The `!!` cannot fail here, because a named class always has a qualified name.
         */
        public val logger: MPPLogger = LoggerFactory.create(SummarizeFolderFeature::class.qualifiedName!!)
    }
}
