/*
 * Builds a summary tree for a directory by walking its entries recursively: files go to the
 * injected file summarizer, subdirectories recurse back into summarize, and entries without
 * metadata are skipped. The children's paths and summaries are rendered into a text listing. That
 * listing is sent to a content summarizer only when there are two or more children. Empty folders
 * get a fixed message, and single-child folders reuse the listing as their summary.
 */
package ai.grazie.code.features.reposum.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.reposum.model.FileSummary
import ai.grazie.code.features.reposum.model.FolderSummary
import ai.grazie.code.features.reposum.model.Summary
import ai.grazie.code.features.summarize.ContentSummarizerFeature
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.jetbrains.code.prompt.text.text
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

public class SummarizeFolderFeature<Path>(
    private val executor: PromptExecutor,
    private val file: SummarizeFileFeature<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
) : AiCodeFeature {
    /**
     * Created once per feature instance and shares the same executor.
     */
    private val summarizer = ContentSummarizerFeature(executor)

    /**
     * Recursion depth follows directory nesting, and children keep the order fs.list yields; the
     * same request is passed unchanged to every nested call.
     */
    public suspend fun summarize(path: Path, request: String? = null): FolderSummary {
        val children = mutableListOf<Summary>()
        for (entry in fs.list(path)) {
            when (val type = fs.metadata(entry)?.type) {
                // Skip entries without metadata.
                null -> {}
                FileMetadata.FileType.File -> children.add(file.summarize(entry, request))
                FileMetadata.FileType.Directory -> children.add(summarize(entry, request))

            }.exhaustive
        }
        // The folder is empty, no need to contact an LLM
        if (children.isEmpty()) {
            return FolderSummary(
                summary = "The folder is empty and contains no files or subfolders",
                path = fs.toAbsolutePathString(path),
                children = emptyList(),
            )
        }

        // With two children, file a and folder b, this yields the header line followed by "File:
        // a", its summary, "Subfolder: b" and its summary.
        val content = text {
            +"The folder contains the following entries with their summaries:"

            children.forEach {
                when (it) {
                    is FileSummary -> {
                        +"File: ${it.path}"
                        +"Summary: ${it.summary}"
                    }

                    is FolderSummary -> {
                        +"Subfolder: ${it.path}"
                        +"Summary: ${it.summary}"
                    }
                }.exhaustive
            }
        }

        // When there is only a single file or a single subfolder, just return the summary of the content.
        if (children.size == 1) {
            // A single child is returned as the formatted listing text itself, with no LLM call.
            return FolderSummary(
                summary = content,
                path = fs.toAbsolutePathString(path),
                children = children,
            )
        }

        // Reached only with two or more children; only the summary text of the result is kept.
        val summary = summarizer.summarize(content, request).summary
        return FolderSummary(
            summary = summary,
            path = fs.toAbsolutePathString(path),
            children = children,
        ).also {
            // Only this path logs, so empty and single-child folders produce no log line.
            logger.info { "Type: Folder; Path: ${it.path}; Summary: ${it.summary}" }
        }
    }

    public companion object {
        public val logger: KLogger = KotlinLogging.logger { }
    }
}
