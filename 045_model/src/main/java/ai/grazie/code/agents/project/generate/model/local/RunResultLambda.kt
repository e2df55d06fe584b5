package ai.grazie.code.agents.project.generate.model.local

import ai.grazie.code.agents.AiAgentClient

internal class RunResultLambda(private val agent: ProjectGenerationLocalAgent<*, *, *>, private val callback: AiAgentClient.Callback) :
    suspend (List<*>) -> Result<*> {
    /**
     * Hands the whole list and the stored callback to the agent's content check.
     */
    override suspend fun invoke(it: List<*>): Result<*> {
        return agent.checkFilesContent(it, callback)
    }
}
