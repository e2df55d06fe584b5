/*
 * Builds a one-stage ReAct loop: the stage input goes to the LLM, all tool calls in the reply run
 * together, and their results go back to the LLM. The cycle repeats until the LLM answers with a
 * lone assistant message.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.dsl.builders.LocalAgentStrategyBuilder
import ai.grazie.code.agents.local.dsl.builders.forwardTo
import ai.grazie.code.agents.local.dsl.extensions.nodeExecuteMultipleTools
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendMultipleToolResults
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendStageInputMultiple
import ai.grazie.code.agents.local.dsl.extensions.onAssistantMessage
import ai.grazie.code.agents.local.dsl.extensions.onMultipleToolCalls

internal fun LocalAgentStrategyBuilder.ReactStrategy() {
    stage {
        val nodeSendInput by nodeLLMSendStageInputMultiple()
        val nodeExecuteToolMultiple by nodeExecuteMultipleTools()
        val nodeSendToolResultMultiple by nodeLLMSendMultipleToolResults()

        edge(nodeStart forwardTo nodeSendInput)

        // Only a reply of exactly one message can finish; with several, its tool calls take the next edge.
        edge(
            nodeSendInput forwardTo nodeFinish transformed {
                it.singleOrNull()
            } onAssistantMessage {
                true
            }
        )
        // A reply with tool calls sends the whole batch to one execution node.
        edge(
            nodeSendInput forwardTo nodeExecuteToolMultiple onMultipleToolCalls {
                true
            }
        )
        // Further tool calls in the LLM's answer to tool results loop back to execution, which
        // keeps the cycle going.
        edge(
            nodeSendToolResultMultiple forwardTo nodeExecuteToolMultiple onMultipleToolCalls {
                true
            }
        )

        edge(
            nodeExecuteToolMultiple forwardTo nodeSendToolResultMultiple
        )
        // This is the same finishing rule as for the first reply, applied to answers to tool
        // results.
        edge(
            nodeSendToolResultMultiple forwardTo nodeFinish transformed {
                it.singleOrNull()
            } onAssistantMessage {
                true
            }
        )
    }
}
