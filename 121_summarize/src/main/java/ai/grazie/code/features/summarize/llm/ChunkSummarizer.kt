/*
 * Builds a prompt for one content chunk, with system instructions and the chunk as the user
 * message, runs it through the executor with the profile's model, and wraps the text of the last
 * returned message in a ChunkSummary that also holds the chunk and its position.
 */
package ai.grazie.code.features.summarize.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.summarize.model.ChunkSummary
import ai.grazie.code.features.summarize.model.SummarizationLLMProfile
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.jetbrains.code.prompt.message.Message
import io.github.oshai.kotlinlogging.KotlinLogging

class ChunkSummarizer(private val executor: PromptExecutor, private val llm: SummarizationLLMProfile) : AiCodeFeature {
    companion object {
        private val logger = KotlinLogging.logger { }
    }

    /**
     * The index does not change the prompt; it is only copied into the result and the log line, so
     * callers decide the numbering.
     */
    suspend fun summarize(content: String, index: Int, query: String? = null): ChunkSummary {
        val prompt = prompt("code-engine-summarize-chunk") {
            system {
                +"You are a content summarizer. Analyze the provided content chunk and generate a concise summary that captures all key details."

                // With a null query the system message holds only the general instructions.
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

        val model = llm.model

        val response = executor.execute(prompt, model, emptyList())
        // An empty response makes last() throw, and a last message that is not a Message.Response
        // makes the cast throw.
        val summary = ChunkSummary(
            summary = (response.last() as Message.Response).content,
            originalChunk = content,
            index = index
        )

        logger.info {
            "Summarized chunk #${summary.index} - " +
                    "Length: ${content.length}, " +
                    "Summary: ${summary.summary}"
        }

        return summary
    }
}
