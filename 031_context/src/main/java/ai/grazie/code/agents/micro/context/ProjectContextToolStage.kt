package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.features.reposum.RepoSum
import ai.grazie.code.features.reposum.RepoSumTools
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

/**
 * Registers the tools of the project context agent: find, file read/list and repository summary.
 */
internal fun <Path : Any> ToolStage.Builder.projectContextToolStage(
    agent: ProjectContextMicroAgent<Path>,
    executor: CodePromptExecutor,
) {
    // All tools share agent.files, so finding, reading, listing and summarising work over one file
    // system.
    tool(FindMicroAgentTool(agent.findAgent, agent.files))
    with(FileSystemReadTools) {
        read(agent.files)
        list(agent.files)
    }
    with(RepoSumTools) {
        // Summaries run through the executor passed in here.
        file(RepoSum(executor, agent.files), agent.files)
    }
}
