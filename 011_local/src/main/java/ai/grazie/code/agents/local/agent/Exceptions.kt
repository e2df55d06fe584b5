package ai.grazie.code.agents.local.agent

import ai.grazie.code.agents.local.graph.LocalAgentNode

/** The environment ended the run with [message]. */
public class AgentTerminationByClientException(message: String) : Exception(message)

/** No edge of [node] takes its [output]. */
public class AgentStuckInTheNodeException(node: LocalAgentNode<*, *>, output: Any?) :
    Exception("Agent is stuck in the node ${node.name}: no edge takes its output $output")

/** A stage ran more than [maxAgentIterations] nodes. */
public class AgentMaxNumberOfIterationsReachedException(maxAgentIterations: Int) :
    Exception("Agent reached the maximum number of iterations: $maxAgentIterations")
