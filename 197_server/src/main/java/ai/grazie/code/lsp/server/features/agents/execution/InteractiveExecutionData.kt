/*
 * Common shape of a call node in the execution tree: a node counts as finished once its result is
 * non-null, which finish() supplies.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolResult
import java.util.UUID

sealed interface InteractiveExecutionData {
    val uuid: UUID
    val name: String
    val description: String?
    val args: Tool.Args
    val result: Result<ToolResult>?

    fun isFinished(): Boolean = result != null

    fun finish(result: Result<ToolResult>): InteractiveExecutionData
}
