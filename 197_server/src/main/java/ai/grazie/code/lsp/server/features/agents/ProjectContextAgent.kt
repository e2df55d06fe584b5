/*
 * Answers questions about the project in a session named for executeAndHandle: a project-context
 * agent built for the first workspace folder gets the query, prefixed with that folder's URI on
 * its own line.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

class ProjectContextAgent(private val agentProvider: AgentProvider) : Agent {
    override suspend fun execute(
        query: String,
        api: SuspendableAPIGatewayClient,
        clientInteractionContext: ClientInteractionContext,
        executor: CodePromptExecutor,
        diffContext: SessionDiffContext?,
        handle: (AgentInteractiveExecutionData) -> Unit
    ) {
        val workspaceFolders = CodeEngineWorkspaceService.workspaceFoldersAsSetFiles

        executeAndHandle("agent-project-context", handle) {
            // Only the exact text /context becomes a summary request, so the agent receives
            // "Workspace root: <uri>" followed by "Provide the project summary"; any other query,
            // including /context with more words, passes through unchanged.
            val finalQuery = if (query == "/context") {
                "Provide the project summary"
            } else query

            agentProvider.projectContext(workspaceFolders.first(), this, api, executor).execute(
                "Workspace root: ${workspaceFolders.first().toUri()}\n$finalQuery"
            )
        }
    }
}
