package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveEventHandler
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveToolDescription
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch

interface Agent {

    suspend fun execute(
        query: String,
        api: SuspendableAPIGatewayClient,
        clientInteractionContext: ClientInteractionContext,
        executor: CodePromptExecutor,
        diffContext: SessionDiffContext?,
        handle: (data: AgentInteractiveExecutionData) -> Unit
    )

    /**
     * Runs executeAgent and forwards each state snapshot to handleExecutionData until the run
     * has finished, with a result or an error; the finished snapshot is the last one forwarded.
     */
    suspend fun executeAndHandle(agentName: String, handleExecutionData: (data: AgentInteractiveExecutionData) -> Unit, executeAgent: suspend EventHandler.() -> Unit) {
        // Create Context
        val context = MutableStateFlow(AgentInteractiveExecutionData(UUID.randomUUID(),
            agentName,
            InteractiveToolDescription.all[agentName]?.name,
            Tool.EmptyArgs))
        val eventHandler = InteractiveEventHandler.create(context)

        // coroutineScope returns only after both the launched agent and the collector finish. A
        // failure in executeAgent cancels the collector and is rethrown here.
        coroutineScope {
            // Launch Flow and Listen for Updates and Errors
            launch { executeAgent(eventHandler) }
            // Launch Collector
            context.transformWhile { emit(it); !it.isFinished() }
                .collect { handleExecutionData(it) }
        }
    }
}
