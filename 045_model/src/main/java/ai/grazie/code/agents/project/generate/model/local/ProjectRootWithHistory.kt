package ai.grazie.code.agents.project.generate.model.local

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.model.llm.chat.v5.LLMChatMessage

internal class ProjectRootWithHistory(private val agent: ProjectGenerationLocalAgent<*, *, *>, private val history: List<LLMChatMessage>) :
    suspend (Map<*, *>) -> Result<Pair<FileSystemProvider.ReadOnly, List<LLMChatMessage>>> {

    /**
     * The map argument is ignored; always succeeds with the agent's project root, read at call
     * time, and the history fixed at construction.
     */
    override suspend fun invoke(value: Map<*, *>): Result<Pair<FileSystemProvider.ReadOnly, List<LLMChatMessage>>> {
        return Result.success(agent.projectRoot to history)
    }
}
