package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.dsl.builders.LocalAgentStrategyBuilder
import ai.grazie.code.agents.local.dsl.builders.forwardTo
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy
import ai.grazie.code.agents.local.dsl.extensions.nodeExecuteMultipleTools
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMCompressHistory
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendMultipleToolResults
import ai.grazie.code.agents.local.dsl.extensions.onAssistantMessage
import ai.grazie.code.agents.local.dsl.extensions.onMultipleToolCalls
import ai.grazie.code.agents.local.environment.AgentEnvironment
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message

/**
 * Builds a ReAct-style strategy: the LLM is asked, requested tool calls are executed,
 * their results are sent back, and this repeats until the LLM answers with an assistant message.
 */
public object ReActStrategy {
    public fun create(config: Config = Config(), builder: LocalAgentStrategyBuilder): LocalAgentStrategyBuilder {
        // The prefill stage is added only when configured, and then the main stage skips adding
        // the user input itself.
        if (config.prefill != null) {
            builder.stage("prefill") {
                val nodePrefill by node<Unit, Unit> {
                    val tools = config.prefill.tools(environment, stageInput)
                    llm.writeSession {
                        updatePrompt {
                            user(stageInput)
                            // Messages from the prefill tools are appended after the user input,
                            // in list order.
                            tools.forEach { message(it) }
                        }
                    }
                }
                edge(forwardTo(nodeStart, nodePrefill))
                // The node itself yields Unit, so the stage instead finishes with its original
                // input rather than Unit.
                edge(forwardTo(nodePrefill, nodeFinish).transformed { stageInput })
            }
        }
        builder.stage {
            val nodeSendInput by node<Unit, List<Message.Response>> {
                llm.writeSession {
                    // The prefill stage has already added the user input to the prompt
                    if (config.prefill == null)
                        updatePrompt {
                            user(stageInput)
                        }
                    requestLLMMultiple()
                }
            }
            val nodeExecuteToolMultiple by nodeExecuteMultipleTools()
            val nodeSendToolResult by nodeLLMSendMultipleToolResults()

            edge(forwardTo(nodeStart, nodeSendInput))

            // If the LLM returns zero or several responses, singleOrNull hands null to the finish
            // node instead of throwing.
            edge(onAssistantMessage(forwardTo(nodeSendInput, nodeFinish).transformed { it.singleOrNull() }) { true })
            edge(onMultipleToolCalls(forwardTo(nodeSendInput, nodeExecuteToolMultiple)) { true })

            if (config.history != null) {
                // Compress the history only when the prompt has grown too big
                val nodeCompressHistory by nodeLLMCompressHistory(strategy = config.history.strategy)
                // This edge and the one below use complementary conditions, so exactly one of them
                // fires. isTooBig is evaluated separately for each, on the prompt as it stands
                // after the tool results.
                edge(forwardTo(nodeExecuteToolMultiple, nodeCompressHistory).onCondition {
                    llm.readSession { config.history.isTooBig(prompt) }
                })
                edge(forwardTo(nodeCompressHistory, nodeSendToolResult))
                edge(forwardTo(nodeExecuteToolMultiple, nodeSendToolResult).onCondition {
                    llm.readSession { !config.history.isTooBig(prompt) }
                })
            } else {
                edge(forwardTo(nodeExecuteToolMultiple, nodeSendToolResult))
            }

            // This loops back: tool calls are executed until the LLM replies with an assistant
            // message.
            edge(onMultipleToolCalls(forwardTo(nodeSendToolResult, nodeExecuteToolMultiple)) { true })
            edge(onAssistantMessage(forwardTo(nodeSendToolResult, nodeFinish).transformed { it.singleOrNull() }) { true })
        }
        return builder
    }

    public data class Config(
        val history: History? = null,
        val prefill: Prefill? = null,
    ) {
        public data class History(
            val strategy: HistoryCompressionStrategy,
            val isTooBig: (Prompt) -> Boolean,
        )

        public data class Prefill(
            val tools: suspend AgentEnvironment.(String) -> List<Message>,
        )
    }
}
