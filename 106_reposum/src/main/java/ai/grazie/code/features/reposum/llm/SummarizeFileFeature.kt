/*
 * Summarizes a single file by reading its whole text and passing it, with an optional request, to
 * a content summarizer. The resulting FileSummary pairs the summary text with the file's absolute
 * path and size, and is logged before it is returned.
 */
package ai.grazie.code.features.reposum.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.reposum.model.FileSummary
import ai.grazie.code.features.summarize.ContentSummarizerFeature
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.readText

import io.github.oshai.kotlinlogging.KotlinLogging

class SummarizeFileFeature<Path>(executor: PromptExecutor, private val read: FileSystemProvider.ReadOnly<Path>) : AiCodeFeature {
    private val summarize = ContentSummarizerFeature(executor)

    suspend fun summarize(path: Path, request: String? = null): FileSummary {
        val content = read.readText(path)
        // A null request is passed through unchanged, and only the summary text is kept from the
        // summarizer's result.
        val summary = summarize.summarize(content, request).summary

        val summarized = FileSummary(
            summary,
            path = read.toAbsolutePathString(path),
            size = read.size(path)
        )

        // Logs the full summary text at info level.
        logger.info { "Type: File; Path: ${summarized.path}; Summary: ${summarized.summary}" }
        return summarized
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
