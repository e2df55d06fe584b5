/*
 * Adds a graph that sends the input string to the LLM once and finishes with the text content of
 * the reply.
 */
package ai.grazie.code.agents.local.strategies.call

import ai.koog.agents.core.dsl.builder.AIAgentGraphStrategyBuilder
import ai.koog.agents.core.dsl.extension.nodeLLMRequest

public fun AIAgentGraphStrategyBuilder<String, String>.SingleCallStrategy() {
    val nodeSendInput by nodeLLMRequest()
    edge(nodeStart forwardTo nodeSendInput)
    edge(
        nodeSendInput forwardTo nodeFinish
                transformed { it.content }
    )
}
