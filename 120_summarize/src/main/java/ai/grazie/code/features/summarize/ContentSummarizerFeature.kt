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
 * Feature for summarizing long content by splitting it into chunks and summarizing each chunk.
 */
class ContentSummarizerFeature(
    executor: PromptExecutor,
    summarizationLLMProfile: SummarizationLLMProfile = SummarizationLLMProfile.GeminiFlashLite,
) : AiCodeFeature {
    private val splitter = ContentSplitter(summarizationLLMProfile)
    private val chunkSummarizer = ChunkSummarizer(executor, summarizationLLMProfile)

    /**
     * Summarizes the content by splitting it into chunks and then joining the chunk summaries.
     *
     * @param content The text content to summarize.
     * @param query Optional guidance for what to focus on.
     * @return A [ContentSummary] representing the content.
     */
    suspend fun summarize(
        content: String,
        query: String? = null,
        enableHierarchy: Boolean = true,
    ): ContentSummary {
        logger.info { "Starting summarization of content (length: ${content.length})" }

        val chunks = splitter.splitContent(content)
        logger.info { "Split content into ${chunks.size} chunks" }

        // Chunks are summarized one after another in order, because each suspend call finishes
        // before mapIndexed moves on. The index records each summary's chunk position.
        val chunkSummaries = chunks.mapIndexed { index, chunk ->
            chunkSummarizer.summarize(chunk, index, query)
        }

        // Summaries are joined in chunk order with single spaces. If the splitter returns no
        // chunks, the combined summary is an empty string.
        val combinedSummary = chunkSummaries.joinToString(separator = " ") { it.summary }
        return ContentSummary(
            combinedSummary,
            null,
            query,
        )
    }

    /**
     * Returns a list of chunk-level summaries without merging.
     */
    suspend fun summarizeByChunks(
        content: String,
        query: String? = null,
    ): List<ChunkSummary> {
        val chunks = splitter.splitContent(content)
        // Runs the same per-chunk pass as summarize but returns each ChunkSummary unmerged.
        return chunks.mapIndexed { index, chunk ->
            chunkSummarizer.summarize(chunk, index, query)
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
