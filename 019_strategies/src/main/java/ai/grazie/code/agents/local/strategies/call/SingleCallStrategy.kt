/*
 * Builds a one-stage graph that sends the stage input to the LLM once and then finishes.
 */
package ai.grazie.code.agents.local.strategies.call

import ai.grazie.code.agents.local.dsl.builders.LocalAgentStrategyBuilder
import ai.grazie.code.agents.local.dsl.builders.forwardTo
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendStageInput

/**
 * Basic agent strategy with a single LLM call.
 */
public fun LocalAgentStrategyBuilder.SingleCallStrategy() {
    stage {
        val nodeSendInput by nodeLLMSendStageInput()
        edge(nodeStart forwardTo nodeSendInput)
        // The finish node receives only the content of the send node's output, not the whole
        // output.
        edge((nodeSendInput forwardTo nodeFinish) transformed { it.content })
    }
}
