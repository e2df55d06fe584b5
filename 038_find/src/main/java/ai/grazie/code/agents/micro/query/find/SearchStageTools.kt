/*
 * Configures the tool stage used by the find agent. First it registers the file system read tools
 * over the agent's fs. It then adds glob, regex and token search tools built from the agent's
 * structure and content.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.grazie.code.files.tool.search.tokens.TokensSearchTool

internal class SearchStageTools<Path>(
    private val agent: FindMicroAgent<Path>,
) : (ToolStage.Builder) -> Unit {

    override fun invoke(stageBuilder: ToolStage.Builder) {
        // Registers every read-only file system tool on this stage
        with(FileSystemReadTools) {
            stageBuilder.all(agent.fs)
        }
        stageBuilder.tool(GlobSearchTool(agent.structure, agent.fs))
        stageBuilder.tool(RegexSearchTool(agent.content, agent.fs))
        // Of the three search tools, token search is the only one given both the content and the
        // structure sources.
        stageBuilder.tool(TokensSearchTool(agent.content, agent.structure, agent.fs))
    }
}
