/*
 * Wires a single-stage agent loop: stage input goes to the LLM, each batch of tool calls it
 * returns is executed and the results sent back, and the cycle repeats until the LLM replies with
 * an assistant message, which ends the stage.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.dsl.builders.LocalAgentStrategyBuilder
import ai.grazie.code.agents.local.dsl.builders.forwardTo
import ai.grazie.code.agents.local.dsl.extensions.nodeExecuteMultipleTools
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendMultipleToolResults
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendStageInputMultiple
import ai.grazie.code.agents.local.dsl.extensions.onAssistantMessage
import ai.grazie.code.agents.local.dsl.extensions.onMultipleToolCalls

fun LocalAgentStrategyBuilder.ReactStrategy() {
    stage {
        val nodeSendInput by nodeLLMSendStageInputMultiple()
        val nodeExecuteToolMultiple by nodeExecuteMultipleTools()
        val nodeSendToolResultMultiple by nodeLLMSendMultipleToolResults()

        edge(nodeStart forwardTo nodeSendInput)

        // singleOrNull passes on the response only when the LLM returned exactly one; with zero or
        // several responses it yields null.
        edge((nodeSendInput forwardTo nodeFinish).transformed { it.singleOrNull() } onAssistantMessage { true })
        edge((nodeSendInput forwardTo nodeExecuteToolMultiple) onMultipleToolCalls { true })
        // Looping back here lets the LLM request more tools after seeing earlier results.
        edge((nodeSendToolResultMultiple forwardTo nodeExecuteToolMultiple) onMultipleToolCalls { true })
        edge(nodeExecuteToolMultiple forwardTo nodeSendToolResultMultiple)
        edge((nodeSendToolResultMultiple forwardTo nodeFinish).transformed { it.singleOrNull() } onAssistantMessage { true })
    }
}
