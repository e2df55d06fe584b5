/*
 * Wraps AgentFind as a tool named agent-find. BaseAgentTool supplies all behaviour, and this class
 * adds only the name and a description trimmed of its indentation.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.micro.query.base.BaseAgentTool
import ai.grazie.code.files.model.FileSystemProvider

class AgentFindTool<Path : Any>(agent: AgentFind<Path>, select: FileSystemProvider.ReadOnly<Path>) :
    BaseAgentTool<Path>(agent, select) {
    override val toolName: String = "agent-find"

    override val toolDescription: String = """
        Runs an agent to find specific files, code elements, and paths in the codebase
    """.trimIndent()
}
