package ai.grazie.code.features.summarize

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.summarize.llm.ChunkSummarizer
import ai.grazie.code.features.summarize.model.ChunkSummary
import ai.grazie.code.features.summarize.model.ContentSummary
import ai.grazie.code.features.summarize.model.SummarizationLLMProfile
import ai.grazie.code.features.summarize.utils.ContentSplitter
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

/**
 * Feature that splits content into chunks and summarizes each chunk.
 */
public class ContentSummarizerFeature(
    executor: CodePromptExecutor
) : AiCodeFeature {

    /**
     * Splitter and summarizer share one profile; keep them on the same one.
     */
    private val splitter = ContentSplitter(SummarizationLLMProfile.GeminiFlashLite)
    private val chunkSummarizer = ChunkSummarizer(executor, SummarizationLLMProfile.GeminiFlashLite)

    /**
     * Summarizes every chunk of the given content and joins the chunk summaries.
     * @param content The full text content to summarize
     * @param query Optional query passed to the chunk summarizer and kept in the result
     * @param enableHierarchy Currently not used
     */
    public suspend fun summarize(
        content: String,
        query: String? = null,
        enableHierarchy: Boolean = true
    ): ContentSummary {
        logger.info { "Starting summarization of content (length: ${content.length})" }

        val chunks = splitter.splitContent(content)
        logger.info { "Split content into ${chunks.size} chunks" }

        // Chunks are summarized one at a time, in split order, each awaiting the previous call;
        // the index tells each summary its position.
        val chunkSummaries = chunks.mapIndexed { index, chunk ->
            chunkSummarizer.summarize(chunk, index, query)
        }

        // Joined with a single space in chunk order. If the splitter returns no chunks, this is an
        // empty string.
        val combinedSummary = chunkSummaries.joinToString(" ") { it.summary }
        // No relevance scoring happens here, so the score is always null.
        return ContentSummary(combinedSummary, relevanceScore = null, query = query)
    }

    /**
     * Same splitting and per-chunk calls as summarize, but returns each chunk summary without
     * joining or logging.
     */
    public suspend fun summarizeByChunks(
        content: String,
        query: String? = null
    ): List<ChunkSummary> {
        val chunks = splitter.splitContent(content)
        return chunks.mapIndexed { index, chunk ->
            chunkSummarizer.summarize(chunk, index, query)
        }
    }

    public companion object {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.features.summarize.ContentSummarizerFeature")
    }
}
