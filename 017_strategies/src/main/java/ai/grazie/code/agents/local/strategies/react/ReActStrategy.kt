/*
 * Builds a ReAct-style agent subgraph that takes a String and returns a String: a prefill stage
 * that may add messages to the prompt, then a loop that sends the input to the LLM, runs the
 * requested tools and returns their results until the model answers with a plain assistant
 * message. Config turns on optional history compression and prefill hooks. Every node shares the
 * LLM session's prompt and appends to it, so later nodes see what earlier ones wrote.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.koog.agents.core.dsl.builder.AIAgentSubgraphBuilderBase
import ai.koog.agents.core.dsl.builder.node
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMCompressHistory
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendMultipleToolResults
import ai.grazie.code.agents.local.dsl.extensions.onAssistantMessage
import ai.grazie.code.agents.local.dsl.extensions.onMultipleToolCalls
import ai.koog.agents.core.environment.AIAgentEnvironment
import ai.grazie.code.agents.local.environment.ReceivedToolResult
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message

object ReActStrategy {
    /**
     * Both parts are optional; with neither set, the graph is just the send/execute/send-results
     * loop.
     */
    data class Config(
        val history: History? = null,
        val prefill: Prefill? = null,
    ) {
        /**
         * isTooBig is checked after each tool round to decide whether strategy should compress the
         * prompt before the next LLM request.
         */
        data class History(
            val strategy: HistoryCompressionStrategy,
            val isTooBig: (Prompt) -> Boolean,
        )

        /**
         * Both hooks default to adding nothing; whatever list they return is appended to the
         * prompt as-is.
         */
        data class Prefill(
            val onStart: suspend AIAgentEnvironment.(Prompt, String) -> List<Message> = { _, _ -> emptyList() },
            val onToolCall: suspend AIAgentEnvironment.(Prompt, Message.Tool.Call, ReceivedToolResult) -> List<Message> = { _, _, _ -> emptyList() },
        )
    }

    /**
     * Adds nodes and edges to the given builder and returns that same builder.
     */
    fun create(
        config: Config = Config(),
        builder: AIAgentSubgraphBuilderBase<String, String>,
    ): AIAgentSubgraphBuilderBase<String, String> = builder.apply {
        val prefill by subgraph<String, String> {
            if (config.prefill != null) {
                val nodeStartPrefill by node<String, String> {
                    // Only prepend first message
                    if (llm.writeSessionUnsafe { prompt.messages.size } == 1) {
                        config.prefill.onStart(EmptyAIAgentEnvironment, llm.prompt, it)
                        .apply { llm.writeSession { appendPrompt { messages(this@apply) } } }
                    }

                    // The input string passes through unchanged, so the prefill stage only adds to
                    // the prompt.
                    it
                }

                edge(nodeStart forwardTo nodeStartPrefill)
                edge(nodeStartPrefill forwardTo nodeFinish)
            } else {
                edge(nodeStart forwardTo nodeFinish)
            }
        }

        val default by subgraph<String, String> {
            val nodeSendInput by node<String, List<Message.Response>> {
                llm.writeSession {
                    appendPrompt {
                        user(it)

                        // Add prefill (if configured)
                        if (config.prefill != null) {
                            // The hook receives the current prompt with the user message added,
                            // and its messages are appended directly after that user message.
                            config.prefill.onStart(EmptyAIAgentEnvironment, prompt.copy(user(it)), it)
                                .apply { messages(this@apply) }
                        }
                    }

                    val prompt = prompt
                    val (text, toolCallsAll, toolCallResultsAll) = requestLLMWithToolUsage(prompt)
                    // Only the leading calls that are not completed are paired with results; the
                    // first completed call ends the sequence.
                    val toolCallsSeq = toolCallsAll.asSequence().takeWhile { !it.isCompleted }

                    buildList {
                        // The assistant text always comes first, so later edges can read the reply
                        // from the head of the list.
                        add(Message.Assistant(text, prompt.latestTokenUsage))

                        for (toolCall in toolCallsSeq) {
                            val result =
                                toolCallResultsAll.find { it.id == toolCall.id }
                                    ?: error("Tool result not found: $toolCall")

                            add(result.toAssistantMessage(toolCall))
                        }
                    }
                }
            }

            val nodeSendToolResult by nodeLLMSendMultipleToolResults()

            val nodeExecuteToolMultiple by node<List<Message.Tool.Call>, List<ReceivedToolResult>> {
                llm.writeSession {
                    appendPrompt {

                        // Add assistant messages from calls if present
                        messages(it.map { it.toAssistantMessage() })

                        // Add prefill (if configured)
                        if (config.prefill != null) {
                            for (toolCall in it) {
                                // With prefill set, each call is run here one at a time so
                                // onToolCall gets its result; the node's output still comes from
                                // executeMultipleTools below.
                                val result = tool.executeSingleTool(toolCall, false)

                                config.prefill.onToolCall(EmptyAIAgentEnvironment, prompt.copy(this), toolCall, result)
                                    .apply { messages(this@apply) }
                            }
                        }
                    }

                    tool.executeMultipleTools(it)
                }
            }

            edge(nodeStart forwardTo nodeSendInput)
            // singleOrNull gives null when the list holds more than one element, so this edge is
            // only for a response with exactly one element.
            edge(
                nodeSendInput forwardTo nodeFinish
                        transformed { it.singleOrNull() }
                        onAssistantMessage { true }
            )

            edge(
                nodeSendInput forwardTo nodeExecuteToolMultiple
                        onMultipleToolCalls { true }
            )

            if (config.history != null) {
                val nodeCompressHistory by nodeLLMCompressHistory<List<ReceivedToolResult>>(strategy = config.history.strategy)
                val nodeSendCompressedHistory by node<List<ReceivedToolResult>, List<Message.Response>> {
                    llm.writeSession {
                        // After compression this fixed user message prompts the model to continue
                        // from the summarized history.
                        appendPrompt { user("Explain the plan and execute it.") }

                        val prompt = prompt
                        val (text, toolCallsAll, toolCallResultsAll) = requestLLMWithToolUsage(prompt)
                        val toolCallsSeq = toolCallsAll.asSequence().takeWhile { !it.isCompleted }

                        buildList {
                            add(Message.Assistant(text, prompt.latestTokenUsage))

                            for (toolCall in toolCallsSeq) {
                                val result =
                                    toolCallResultsAll.find { result -> result.id == toolCall.id }
                                        ?: error("Tool result not found: $toolCall")

                                add(result.toAssistantMessage(toolCall))
                            }
                        }
                    }
                }


                // isTooBig reads the prompt after tool calls were appended; the next edge tests
                // the opposite condition, so each round takes one of the two routes.
                edge(nodeExecuteToolMultiple forwardTo nodeCompressHistory onCondition { config.history.isTooBig(llm.prompt) })
                edge(nodeExecuteToolMultiple forwardTo nodeSendToolResult onCondition { !config.history.isTooBig(llm.prompt) })

                edge(nodeCompressHistory forwardTo nodeSendCompressedHistory)

                edge(
                    nodeSendCompressedHistory forwardTo nodeFinish
                            transformed { it.first() }
                            onAssistantMessage { true }
                )

                edge(
                    nodeSendCompressedHistory forwardTo nodeExecuteToolMultiple
                            onMultipleToolCalls { true }
                )
            } else {
                // Without history settings, tool results are always sent back without compression.
                edge(nodeExecuteToolMultiple forwardTo nodeSendToolResult)
            }

            edge(
                nodeSendToolResult forwardTo nodeExecuteToolMultiple
                        onMultipleToolCalls { true }
            )
            edge(
                nodeSendToolResult forwardTo nodeFinish
                        transformed { it.singleOrNull() }
                        onAssistantMessage { true }
            )
        }

        // Links start, the prefill stage, the main loop and finish in that order, so prefill
        // messages are in place before the first LLM request.
        nodeStart then prefill then default then nodeFinish
    }
}
