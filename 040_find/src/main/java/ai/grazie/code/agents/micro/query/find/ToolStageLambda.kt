package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.grazie.code.files.tool.search.tokens.TokensSearchTool

/**
 * Registers every read tool over agent.fs, then the glob, regex and token search tools, all on the
 * same fs.
 */
internal class ToolStageLambda(private val agent: FindMicroAgent) : Function1<ToolStage.Builder, Unit> by (fun ToolStage.Builder.() {
    with(FileSystemReadTools) { all(agent.fs) }

    tool(GlobSearchTool(agent.structure, agent.fs))
    tool(RegexSearchTool(agent.content, agent.fs))
    tool(TokensSearchTool(agent.content, agent.structure, agent.fs))
})
