/*
 * A suspending step that checks an agent event's first component with the agent's
 * project-structure builder and returns either the event's new history or a failure.
 */
package ai.grazie.code.agents.project.generate.model.local

import ai.grazie.code.agents.AiAgentLocalClient
import ai.grazie.model.llm.chat.v5.LLMChatMessage

// Accepts the new history only when the response yields a project structure.
private class FewShotPromptStep(
    private val agent: ProjectGenerationLocalAgent<*, *, *>
) : suspend AiAgentLocalClient.EventDescriptor.() -> Result<List<LLMChatMessage>> {
    override suspend fun invoke(event: AiAgentLocalClient.EventDescriptor): Result<List<LLMChatMessage>> {
        val (fewShot, newHistory) = event

        // Only the first element of the builder's result is checked, and null counts as no
        // structure.
        return when (agent.buildProjectStructure(fewShot).first) {
            null -> Result.failure(IllegalStateException("Unexpected project structure"))
            else -> Result.success(newHistory)
        }
    }
}
