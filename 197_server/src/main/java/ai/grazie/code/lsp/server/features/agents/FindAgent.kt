/*
 * Runs a find request in a session named for executeAndHandle. It reads the workspace folders and
 * has the provider build a find agent for the first one. It then runs the query with that same
 * folder as the root, and handle receives whatever the run reports.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

class FindAgent(private val agentProvider: AgentProvider) : Agent {
    override suspend fun execute(
        query: String,
        api: SuspendableAPIGatewayClient,
        clientInteractionContext: ClientInteractionContext,
        executor: CodePromptExecutor,
        diffContext: SessionDiffContext?,
        handle: (AgentInteractiveExecutionData) -> Unit
    ) {
        val workspaceFolders = CodeEngineWorkspaceService.workspaceFoldersAsSetFiles

        // The run ends when the find agent's strategy, named so, hands in its result.
        executeAndHandle("code-engine-find-agent", handle) {
            // first() throws when no workspace folder is open, so at least one must exist before
            // this runs.
            agentProvider.find(workspaceFolders.first(), this, api, executor).execute(
                query,
                workspaceFolders.first()
            )
        }
    }
}
