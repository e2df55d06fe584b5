/*
 * Records each reported tool or agent call as a new unfinished node in the shared execution state,
 * placing it under an open agent in one atomic update.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.event.ToolCallListener
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolStage
import kotlinx.coroutines.flow.update
import java.util.UUID

internal class InteractiveToolCallListener(
    private val handler: InteractiveEventHandler
): ToolCallListener {
    override suspend fun call(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args) {
        // Every called tool must be registered in InteractiveToolDescription.all, or !! throws
        // here before the state is touched.
        val description = InteractiveToolDescription.all[tool.name]!!

        handler.state.update {
            val child: InteractiveExecutionData =
                if (description.isAgent) AgentInteractiveExecutionData(
                    uuid = UUID.randomUUID(),
                    name = tool.name,
                    description = description.action(args),
                    args = args,
                )
                else ToolInteractiveExecutionData(
                    uuid = UUID.randomUUID(),
                    name = tool.name,
                    description = description.action(args),
                    args = args,
                )
            // Declared inside the update lambda so it resets if update reruns the lambda after a
            // concurrent state change.
            var ready = false

            it.run {
                // Attach the new call to the first unfinished agent node only
                updateRecursively {
                    // Children are visited before parents, so an open inner agent takes the call
                    // before its parent; finished nodes and all later nodes stay unchanged.
                    if (it.isFinished() || ready) it
                    else {
                        if (it is AgentInteractiveExecutionData) it.copy(children = it.children + child)
                            ?.also { ready = true } ?: it
                        else it
                    }
                }
            }
        }
    }
}
