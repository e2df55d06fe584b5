/*
 * Runs the query through an agent the provider builds as wrench, in a session named dev, for the
 * first workspace folder, and passes the client interaction and diff contexts on to it.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

class WrenchAgent(private val agentProvider: AgentProvider) : Agent {
    override suspend fun execute(
        query: String,
        api: SuspendableAPIGatewayClient,
        clientInteractionContext: ClientInteractionContext,
        executor: CodePromptExecutor,
        diffContext: SessionDiffContext?,
        handle: (AgentInteractiveExecutionData) -> Unit
    ) {
        val workspaceFolders = CodeEngineWorkspaceService.workspaceFoldersAsSetFiles

        executeAndHandle("dev", handle) {
            // diffContext!! throws NullPointerException when no diff context is given, and first()
            // throws when no workspace folder exists, so callers must supply both.
            val agent = agentProvider.wrench(workspaceFolders.first(), true, this, api, executor, clientInteractionContext, diffContext!!)
            agent.execute(query)
        }
    }
}
