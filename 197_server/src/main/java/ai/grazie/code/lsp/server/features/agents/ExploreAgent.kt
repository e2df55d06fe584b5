/*
 * Runs the read-only "explore" agent on the first workspace folder and sends its execution updates
 * to handle through executeAndHandle. Only the path, the execution receiver, the API client and
 * the executor are passed to the agent provider.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

internal class ExploreAgent(private val agentProvider: AgentProvider) : Agent {
    override suspend fun execute(
        query: String,
        api: SuspendableAPIGatewayClient,
        clientInteractionContext: ClientInteractionContext,
        executor: CodePromptExecutor,
        diffContext: SessionDiffContext?,
        handle: (AgentInteractiveExecutionData) -> Unit,
    ) {
        val workspaceFolders = CodeEngineWorkspaceService.workspaceFoldersAsSetFiles

        executeAndHandle("explore", handle) {
            // Throws NoSuchElementException when no workspace folder is open.
            val path = workspaceFolders.first()
            val agent = agentProvider.explore(path, this, api, executor)
            // The agent is started without arguments, so query does not reach it on this path.
            agent.execute()
        }
    }
}
