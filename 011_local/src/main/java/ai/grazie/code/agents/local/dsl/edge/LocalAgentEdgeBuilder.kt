package ai.grazie.code.agents.local.dsl.edge

import ai.grazie.code.agents.local.agent.LocalAgentState
import ai.grazie.code.agents.local.graph.LocalAgentNode

/**
 * Builder for [LocalAgentEdge]'s
 */
class LocalAgentEdgeBuilder<IncomingOutput : Any, OutgoingInput : Any, TransformedIncomingOutput : Any>(
    internal val from: LocalAgentNode<*, IncomingOutput>,
    internal val to: LocalAgentNode<OutgoingInput, *>,
    internal val transform: LocalAgentState.(IncomingOutput) -> TransformedIncomingOutput,
    internal val condition: (LocalAgentState.(IncomingOutput) -> Boolean)? = null
) {
    /**
     * This invoke starts a builder with an identity transform, so TransformedIncomingOutput equals
     * IncomingOutput until transformed or onIsInstance changes it.
     */
    companion object {
        /**
         * Creates partially built edge from [from] to [to]
         */
        operator fun <IncomingOutput : Any, OutgoingInput : Any> invoke(
            from: LocalAgentNode<*, IncomingOutput>,
            to: LocalAgentNode<OutgoingInput, *>,
            condition: (LocalAgentState.(IncomingOutput) -> Boolean)? = null
        ) = LocalAgentEdgeBuilder(
            from = from,
            to = to,
            transform = { output -> output
            },
            condition = condition
        )
    }
}
