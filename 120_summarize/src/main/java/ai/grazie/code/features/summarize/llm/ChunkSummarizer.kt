/*
 * Sends one content chunk, plus an optional focus query, to the profile's model as a
 * system-and-user prompt, and wraps the reply as a ChunkSummary. The index passes through
 * unchanged and is not checked. The summary text comes only from the final message of the
 * executor's response, and each result is logged at info level.
 */
package ai.grazie.code.features.summarize.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.summarize.model.ChunkSummary
import ai.grazie.code.features.summarize.model.SummarizationLLMProfile
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import io.github.oshai.kotlinlogging.KotlinLogging

class ChunkSummarizer(private val executor: PromptExecutor, private val llm: SummarizationLLMProfile) : AiCodeFeature {
  companion object {
    private val logger = KotlinLogging.logger { }
  }

  suspend fun summarize(content: String, index: Int, query: String? = null): ChunkSummary {
    val prompt = prompt("code-engine-summarize-chunk") {
      system {
        +"You are a content summarizer. Analyze the provided content chunk and generate a concise summary that captures all key details."
        // A null query leaves out the focus line entirely, but an empty string still adds it, with
        // nothing after the colon.
        if (query != null) {
          +"Focus your summary on aspects relevant to the following query: $query"
        }
        +"Be concise yet thorough. Keep your summary as short as possible while retaining all important information."
      }

      user {
        +"The content chunk to summarize is as follows:"
        +content
        +"Please provide a summary that captures the key points and information from this chunk."
      }
    }

    val response = executor.execute(prompt, llm.model, emptyList())
    // Only the last message is read: an empty response throws NoSuchElementException.
    val summaryText = response.last().content
    // The result keeps the full original chunk text next to its summary, not just the summary.
    val summary = ChunkSummary(summaryText, content, index)

    // The logged length is the source chunk's character count, not the summary's, and the whole
    // summary text is written to the log.
    logger.info {
      "Summarized chunk #${summary.index} - Length: ${content.length}, Summary: ${summary.summary}"
    }

    return summary
  }
}
