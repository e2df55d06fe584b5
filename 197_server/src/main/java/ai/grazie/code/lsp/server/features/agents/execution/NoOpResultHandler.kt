/*
 * A result handler that ignores the tool's arguments and result and always returns null, the only
 * value its Nothing? return type allows.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolResult

internal object NoOpResultHandler : (Tool.Args, ToolResult) -> Nothing? {
    override fun invoke(args: Tool.Args, result: ToolResult): Nothing? = null
}
