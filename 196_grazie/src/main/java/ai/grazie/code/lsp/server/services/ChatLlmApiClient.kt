/*
 * Declares one suspending call that sends a chat, with a prompt and profile id, to an LLM.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import kotlinx.coroutines.flow.Flow

/**
 * The LLM chat that the chat service talks to.
 */
interface ChatLlmApiClient {
    /**
     * The answer comes back as a Flow of stream data pieces, and parameters carries extra
     * attributes.
     */
    suspend fun chat(prompt: LLMPromptID, profile: LLMProfileID, chat: LLMChat, parameters: Attributes): Flow<LLMStreamData>
}
