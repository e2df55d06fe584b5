/*
 * Builds a two-edge graph: start forwards the input to one LLM request node, and that node's
 * response content becomes the finish value.
 */
package ai.grazie.code.agents.local.strategies.call

import ai.koog.agents.core.dsl.builder.AIAgentGraphStrategyBuilder
import ai.grazie.code.agents.local.dsl.builders.forwardTo
import ai.koog.agents.core.dsl.extension.nodeLLMRequest

public fun AIAgentGraphStrategyBuilder<String, String>.SingleCallStrategy() {
    val nodeSendInput by nodeLLMRequest()
    edge(nodeStart forwardTo nodeSendInput)
    edge(
        nodeSendInput forwardTo nodeFinish
                transformed { it.content }
    )
}
