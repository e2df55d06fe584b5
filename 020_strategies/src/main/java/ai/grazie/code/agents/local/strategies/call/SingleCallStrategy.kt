/*
 * Builds a one-stage graph that sends the stage input to the LLM once and finishes with the reply
 * text, so no tools or loops are involved.
 */
package ai.grazie.code.agents.local.strategies.call

import ai.grazie.code.agents.local.dsl.builders.LocalAgentStrategyBuilder
import ai.grazie.code.agents.local.dsl.builders.forwardTo
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendStageInput

internal fun LocalAgentStrategyBuilder.SingleCallStrategy() {
    stage {
        val nodeSendInput by nodeLLMSendStageInput()

        edge(nodeStart forwardTo nodeSendInput)
        edge(
            nodeSendInput forwardTo nodeFinish
                transformed {
                    // An empty reply finishes with an empty list instead of a blank string.
                    listOfNotNull(it.content.takeIf(String::isNotEmpty))
                }
        )
    }
}
