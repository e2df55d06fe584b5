/*
 * Closes the pending node that matches a reported tool result in the shared execution state,
 * within one atomic update.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.event.ToolResultListener
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.ToolStage
import kotlinx.coroutines.flow.update

internal class InteractiveToolResultListener(
    private val handler: InteractiveEventHandler
): ToolResultListener {

    override suspend fun result(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, result: ToolResult?) {
        val description = InteractiveToolDescription.all[tool.name]!!

        handler.state.update {
            var ready = false

            it.run {
                updateRecursively {
                    if (it.isFinished() || ready) it
                    else {
                        // A node matches only on equal tool name and args; with duplicate pending
                        // calls, the first one met children-first is closed and ready blocks any
                        // further match.
                        if (it.name != tool.name || it.args != args) it
                        else it.finish(
                            result?.let { r -> description.result(args, r) ?: Result.success(r) }
                                ?: Result.failure(IllegalStateException("Tool ${tool.name} returned no result"))
                        )
                            .also { ready = true }
                    }
                }
            }
        }
    }
}
