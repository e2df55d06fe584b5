/*
 * Helpers for running agents in the language server and reporting their progress. They build a
 * prompt executor with zero temperature, and a file system sandbox over a root path that uses the
 * JVM read, select and write providers. executeAndHandle runs the agent in a child coroutine that
 * reports through an event handler bound to a shared MutableStateFlow. Meanwhile the calling
 * coroutine forwards each observed state to a callback until a finished state arrives.
 * toAgentStateUpdate turns an execution data tree into nested AgentStateUpdate messages.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.sandbox.FileSystemSandbox
import ai.grazie.code.files.vfs.mapped.MappedFileSystem
import ai.grazie.code.lsp.server.features.AgentStateUpdate
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveEventHandler
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveToolDescription
import ai.grazie.code.lsp.server.features.agents.execution.ToolInteractiveExecutionData
import ai.jetbrains.code.prompt.executor.grazie.GrazieCodePromptExecutor
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.params.LLMParams

import java.nio.file.Path

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch

object AgentUtil {
    fun getExecutor(api: SuspendableAPIGatewayClient): CodePromptExecutor {
        // Temperature 0.0 asks the model for its least random output.
        return GrazieCodePromptExecutor(api, LLMParams(temperature = 0.0))
    }

    fun getFileSystemProvider(root: Path): MappedFileSystem.ReadWrite<Path> {
        // TraversalFilter.Any() applies no path filtering beyond the sandbox root.
        return FileSystemSandbox.create(
            root = root,
            filter = TraversalFilter.Any(),
            read = JVMFileSystemProvider.Read,
            select = JVMFileSystemProvider.Select,
            write = JVMFileSystemProvider.Write,
        )
    }

    suspend fun executeAndHandle(
        agentName: String,
        executeAgent: suspend (EventHandler) -> Unit,
        handleExecutionData: (AgentInteractiveExecutionData) -> Unit
    ) {
        val args = Tool.EmptyArgs
        // Null when agentName has no entry in InteractiveToolDescription.all.
        val description = InteractiveToolDescription.all[agentName]?.name
        val state = MutableStateFlow(AgentInteractiveExecutionData(agentName, description, args))
        val handler = InteractiveEventHandler.Companion.create(state)
        coroutineScope {
            // Launched as a child, so coroutineScope returns only after both the agent and the
            // collection below end.
            this.launch {
                executeAgent(handler)
            }
            // Forward state updates up to and including the one that reports the agent finished
            state.transformWhile { emit(it); !it.isFinished }.collect {
                // StateFlow conflates values, so the callback may skip intermediate states.
                handleExecutionData(it)
            }
        }
    }

    fun InteractiveExecutionData.toAgentStateUpdate(): AgentStateUpdate {
        return AgentStateUpdate(
            name = this.name,
            description = this.description,
            args = this.args,
            isFinished = this.isFinished,
            resultAsMarkdown = this.result?.let { result ->
                when (val toolResult = result.getOrNull()) {
                    // A failed Result gives null from getOrNull and is reported with this fixed
                    // text.
                    null -> "Agent execution failed."
                    is ToolResult.ToMarkdown -> {
                        toolResult.toMarkdown()
                    }

                    else -> toolResult.toStringDefault()
                }
            },
            children = when (this) {
                is AgentInteractiveExecutionData -> {
                    // Child data are converted recursively; ToolInteractiveExecutionData nodes are
                    // always leaves.
                    this.children.map { it.toAgentStateUpdate() }
                }
                is ToolInteractiveExecutionData -> listOf()
            }
        )
    }
}
