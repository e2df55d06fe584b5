/*
 * Turns each agent execution update into a state update and, once it reports finished, appends its
 * result to a caller-owned list; unfinished updates add nothing.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.agents.AgentUtil
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData

// Collects the result of every finished agent update into the given list.
private class FinishedAgentResultCollector(
    private val toAppend: MutableList<String>,
) : (AgentInteractiveExecutionData) -> Unit {
    override operator fun invoke(data: AgentInteractiveExecutionData) {

        val update = AgentUtil.toAgentStateUpdate(data, true)

        if (update.isFinished) {
            // A finished update must carry a result, or this throws NullPointerException.
            val lastContent = update.result!!
            toAppend.add(lastContent)
        }
    }
}
