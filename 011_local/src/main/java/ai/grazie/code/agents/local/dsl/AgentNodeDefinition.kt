/*
 * Gives implementers default start and finish properties that return the singleton StartAgentNode
 * and FinishAgentNode objects.
 */
package ai.grazie.code.agents.local.dsl

import ai.grazie.code.agents.local.graph.FinishAgentNode
import ai.grazie.code.agents.local.graph.StartAgentNode

interface AgentNodeDefinition {
    val start: StartAgentNode get() = StartAgentNode
    val finish: FinishAgentNode get() = FinishAgentNode
}
