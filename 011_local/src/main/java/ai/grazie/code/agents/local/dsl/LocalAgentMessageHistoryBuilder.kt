package ai.grazie.code.agents.local.dsl

import ai.grazie.code.agents.local.api.AgentLLMAPI
import ai.grazie.code.agents.tools.registry.GlobalAgentPrompts
import ai.jetbrains.code.prompt.message.Message
import ai.jetbrains.code.prompt.dsl.PromptBuilder

class LocalAgentMessageHistoryBuilder internal constructor(
    val llm: AgentLLMAPI
) {
    val messages: List<Message>
        get() = llm.prompt.messages

    suspend fun updateMessages(buildNewMessages: suspend LocalAgentMessageHistoryBuilder.() -> List<Message>) {
        val prompt = llm.prompt
        // Only messages are replaced; copy keeps the other prompt fields.
        llm.prompt = prompt.copy(messages = this.buildNewMessages())
    }

    /**
     * If n exceeds the message count, all messages are kept; 0 empties the history; a negative n
     * throws.
     */
    suspend fun leaveLastNMessages(n: Int) {
        updateMessages {
            messages.takeLast(n)
        }
    }

    suspend fun clearHistory() {
        updateMessages { emptyList() }
    }

    suspend fun updatePrompt(update: PromptBuilder.() -> Unit) {
        llm.update(update)
    }

    /**
     * The summary request and the reply are the last two messages, so ten messages become two.
     */
    suspend fun replaceWithTLDR() {
        updatePrompt {
            user(GlobalAgentPrompts.Generic.summarizeInTLDR)
        }
        llm.sendAndUpdate()
        leaveLastNMessages(2)
    }
}
