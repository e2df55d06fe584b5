/*
 * Sends the query to a web search agent in a session named for executeAndHandle. The provider
 * builds that agent from the lambda's receiver, the API client and the executor, and unlike the
 * other agents here it reads no workspace folder.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

class SearchAgent(private val agentProvider: AgentProvider) : Agent {
    override suspend fun execute(
        query: String,
        api: SuspendableAPIGatewayClient,
        clientInteractionContext: ClientInteractionContext,
        executor: CodePromptExecutor,
        diffContext: SessionDiffContext?,
        handle: (AgentInteractiveExecutionData) -> Unit
    ) {
        executeAndHandle("web-search", handle) {
            agentProvider.search(this, api, executor).execute(query)
        }
    }
}
