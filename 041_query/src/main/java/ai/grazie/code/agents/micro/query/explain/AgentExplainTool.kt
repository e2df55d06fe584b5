/*
 * Exposes AgentExplain as a tool named agent-explain by passing the agent and the read-only file
 * system to BaseAgentTool. trimIndent removes the description's margin and its blank first and
 * last lines.
 */
package ai.grazie.code.agents.micro.query.explain

import ai.grazie.code.agents.micro.query.base.BaseAgentTool
import ai.grazie.code.files.model.FileSystemProvider

class AgentExplainTool<Path : Any>(agent: AgentExplain<Path>, select: FileSystemProvider.ReadOnly<Path>) :
    BaseAgentTool<Path>(agent, select) {
    override val toolName: String = "agent-explain"

    override val toolDescription: String = """
        Runs an agent to explain and analyze code and documentation in the codebase
    """.trimIndent()
}
