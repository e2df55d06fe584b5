/*
 * Forwards the diff context and client requester to the service's sendDiff, using the agent
 * state's uuid as the agent id.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext

private suspend fun sendAgentDiff(
    service: CodeEngineChatService,
    context: SessionDiffContext,
    requester: ClientRequester,
    agentState: AgentInteractiveExecutionData,
) {
    service.sendDiff(context, requester, agentState.uuid)
}
