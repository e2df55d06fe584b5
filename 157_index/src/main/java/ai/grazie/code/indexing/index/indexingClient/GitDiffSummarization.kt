/*
 * Sends a commit diff to a chat model through the gateway client and returns the model's reply as
 * one string. summarizeDiff builds a two-message chat: a fixed system instruction, then the diff
 * as the user message. It blocks until the whole response stream is collected and keeps only the
 * text chunks. The only state kept between calls is the injected client and the logger.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.GoogleProfileIDs
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class GitDiffSummarization(
    private val gatewayClient: SuspendableAPIGatewayClient,
) {
    companion object {
        private val logger = KotlinLogging.logger("GitDiffSummarization")
    }

    fun summarizeDiff(diff: String): String {
        // runBlocking makes summarizeDiff a blocking call, so a coroutine that calls it holds its
        // thread until toList has gathered every stream item.
        val rawLlmResponse = runBlocking {
            // Temperature is set to 0.0 to ask for the least varied output. The system prompt ends
            // with "Commit diff:" so that the user message reads as its continuation.
            gatewayClient.llm().v8().chat(
                promptId = LLMPromptID("EmbArk Git Diff Summarization Prompt"),
                profile = GoogleProfileIDs.Chat.geminiFlashLite2_5,
                messages = LLMChat(
                    LLMChatSystemMessage(
                        """
                You are a senior software engineer reviewing a commit.
    
                Task: Summarize the following commit diff into a concise, high-level description.
                Focus on **purpose and intent**, not line-by-line details.
    
                Requirements:
                - Begin with a 2–3 sentence summary of what this commit accomplishes.
                - Organize details under categories: 
                  *Features / Enhancements*, *Bug Fixes*, *Refactoring / Cleanup*, *Dependency Updates*, *Other*.
                - Mention key files or modules touched if relevant.
    
                Commit diff:
                """.trimIndent()
                    ),
                    LLMChatUserMessage(diff)
                ),
                parameters =
                    Attributes().put(LLMParameters.temperature, Attributes.Value.Double(0.0))
            ).toList()
        }
        // Non-text stream items are dropped and the text chunks are joined with no separator. An
        // empty stream therefore yields an empty string, and the text is returned without any
        // parsing.
        val jsonString: String =
            rawLlmResponse.filterIsInstance<LLMStreamText>().joinToString("") { it.content }
        // Only lengths are logged, never the diff or the summary; for example, "from 12000 to 800
        // characters".
        logger.info { "[LLM summarization] Summarized diff from ${diff.length} to ${jsonString.length} characters" }
        return jsonString
    }
}
