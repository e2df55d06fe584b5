package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.dsl.builders.LocalAgentStrategyBuilder
import ai.grazie.code.agents.local.dsl.builders.forwardTo
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy
import ai.grazie.code.agents.local.dsl.extensions.nodeExecuteMultipleTools
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMCompressHistory
import ai.grazie.code.agents.local.dsl.extensions.onAssistantMessage
import ai.grazie.code.agents.local.dsl.extensions.onMultipleToolCalls
import ai.grazie.code.agents.local.environment.AgentEnvironment
import ai.grazie.code.agents.local.environment.ReceivedToolResult
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message

/**
 * Builds a ReAct-style strategy: the LLM is asked, requested tool calls are executed,
 * their results are sent back, and this repeats until the LLM answers with an assistant message.
 */
public object ReActStrategy {
    public fun create(config: Config = Config(), builder: LocalAgentStrategyBuilder): LocalAgentStrategyBuilder {
        builder.stage {
            val nodeSendInput by node<Unit, List<Message.Response>> {
                llm.writeSession {
                    updatePrompt {
                        user(stageInput)
                    }
                    // Messages from the prefill are appended after the user input, in list order.
                    if (config.prefill != null) {
                        val prefill = config.prefill.onStart(environment, prompt, stageInput)
                        updatePrompt { messages(prefill) }
                    }
                    requestLLMMultiple()
                }
            }
            val nodeExecuteToolMultiple by nodeExecuteMultipleTools()
            val nodeSendToolResult by node<List<ReceivedToolResult>, List<Message.Response>> { results ->
                llm.writeSession {
                    updatePrompt { tool { results.forEach { result(it.toMessage()) } } }
                    // The prefill for each call follows all the results of the turn.
                    if (config.prefill != null) {
                        val calls = prompt.messages.filterIsInstance<Message.Tool.Call>()
                        for (result in results) {
                            val call = calls.lastOrNull { it.id == result.id && it.tool == result.tool } ?: continue
                            val prefill = config.prefill.onToolCall(environment, prompt, call, result)
                            updatePrompt { messages(prefill) }
                        }
                    }
                    requestLLMMultiple()
                }
            }

            edge(nodeStart forwardTo nodeSendInput)

            // If the LLM returns zero or several responses, singleOrNull hands null on, which is no
            // assistant message; its tool calls take the edge after it.
            edge(nodeSendInput forwardTo nodeFinish transformed { it.singleOrNull() } onAssistantMessage { true })
            edge(nodeSendInput forwardTo nodeExecuteToolMultiple onMultipleToolCalls { true })

            if (config.history != null) {
                // Compress the history only when the prompt has grown too big; the results of the
                // calls are sent after the compressed history.
                val nodeCompressHistory by nodeLLMCompressHistory<List<ReceivedToolResult>>(strategy = config.history.strategy)
                edge(nodeExecuteToolMultiple forwardTo nodeCompressHistory onCondition {
                    llm.readSession { config.history.isTooBig(prompt) }
                })
                edge(nodeCompressHistory forwardTo nodeSendToolResult)
            }
            // Edges are tried in order, so with a history config this one is taken when the history
            // is small enough.
            edge(nodeExecuteToolMultiple forwardTo nodeSendToolResult)

            // This loops back: tool calls are executed until the LLM replies with an assistant
            // message.
            edge(nodeSendToolResult forwardTo nodeExecuteToolMultiple onMultipleToolCalls { true })
            edge(nodeSendToolResult forwardTo nodeFinish transformed { it.singleOrNull() } onAssistantMessage { true })
        }
        return builder
    }

    public data class Config(
        val history: History? = null,
        val prefill: Prefill? = null,
    ) {
        /** Compresses the history with [strategy] whenever [isTooBig] says the prompt has grown too big. */
        public data class History(
            val strategy: HistoryCompressionStrategy,
            val isTooBig: (Prompt) -> Boolean,
        )

        /**
         * Adds messages to the conversation: [onStart] after the user's input, and [onToolCall]
         * after the results of a turn, for each of its calls; each is given the prompt so far.
         */
        public data class Prefill(
            val onStart: suspend AgentEnvironment.(Prompt, String) -> List<Message> = { _, _ -> emptyList() },
            val onToolCall: suspend AgentEnvironment.(Prompt, Message.Tool.Call, ReceivedToolResult) -> List<Message> = { _, _, _ -> emptyList() },
        )
    }
}
