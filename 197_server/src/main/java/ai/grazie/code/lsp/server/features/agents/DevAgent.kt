/*
 * Runs the "dev" agent on the first workspace folder and reports its progress through handle by
 * way of executeAndHandle. The agent receives the client interaction context and the session diff
 * context, so its file writes can be recorded.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

internal class DevAgent(private val agentProvider: AgentProvider) : Agent {
    override suspend fun execute(
        query: String,
        api: SuspendableAPIGatewayClient,
        clientInteractionContext: ClientInteractionContext,
        executor: CodePromptExecutor,
        diffContext: SessionDiffContext?,
        handle: (AgentInteractiveExecutionData) -> Unit
    ) {
        // Read before execution starts. first() below throws NoSuchElementException if there are
        // no workspace folders.
        val workspaceFolders = CodeEngineWorkspaceService.workspaceFoldersAsSetFiles

        executeAndHandle("dev", handle) {
            val path = workspaceFolders.first()
            // The dev agent needs a diff context, so a null diffContext throws here.
            val agent = agentProvider.dev(path, true, this, api, clientInteractionContext, executor, diffContext!!)
            agent.execute(query)
        }
    }
}
