package ai.grazie.code.features.summarize

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.summarize.llm.ChunkSummarizer
import ai.grazie.code.features.summarize.model.ChunkSummary
import ai.grazie.code.features.summarize.model.ContentSummary
import ai.grazie.code.features.summarize.model.SummarizationLLMProfile
import ai.grazie.code.features.summarize.utils.ContentSplitter
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Main implementation for content summarization.
 *
 * 1. Split content into manageable chunks
 * 2. Summarize each chunk
 * 3. Join the chunk summaries into one summary
 */
class ContentSummarizerFeature(
    executor: PromptExecutor,
    summarizationLLMProfile: SummarizationLLMProfile = SummarizationLLMProfile.GeminiFlashLite,
) : AiCodeFeature {

    companion object {
        private val logger = KotlinLogging.logger { }
    }

    /**
     * Splitter and chunk summarizer are built from the same profile, so both follow one setting.
     */
    private val splitter = ContentSplitter(summarizationLLMProfile)
    private val chunkSummarizer = ChunkSummarizer(executor, summarizationLLMProfile)

    /**
     * Summarizes the content chunk by chunk and joins the chunk summaries.
     * enableHierarchy is currently not used.
     */
    suspend fun summarize(content: String, query: String? = null, enableHierarchy: Boolean = true): ContentSummary {
        logger.info { "Starting summarization of content (length: ${content.length})" }

        // Split content into chunks
        val chunks = splitter.splitContent(content)
        logger.info { "Split content into ${chunks.size} chunks" }

        // Summarize each chunk
        val chunkSummaries = chunks.mapIndexed { index, chunk ->
            chunkSummarizer.summarize(chunk, index, query)
        }

        // Chunk summaries are joined in split order with single spaces; content that yields no
        // chunks gives an empty string.
        val combinedSummary = chunkSummaries.joinToString(" ") { it.summary }

        // Only the joined text and the query are filled in; the second argument is left null.
        return ContentSummary(
            combinedSummary,
            null,
            query,
        )
    }

    /**
     * Summarization that returns only chunk summaries.
     */
    suspend fun summarizeByChunks(
        content: String,
        query: String? = null
    ): List<ChunkSummary> {
        val chunks = splitter.splitContent(content)

        // Chunks are summarized one after another, each call suspending until its response
        // returns, so the list keeps split order and each index equals the chunk's position.
        return chunks.mapIndexed { index, chunk ->
            chunkSummarizer.summarize(chunk, index, query)
        }
    }
}
