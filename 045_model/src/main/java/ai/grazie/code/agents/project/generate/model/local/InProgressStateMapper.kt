package ai.grazie.code.agents.project.generate.model.local

import ai.grazie.code.agents.AiAgentState

internal class InProgressStateMapper(private val agent: ProjectGenerationLocalAgent<*, *, *>, private val filesWithoutContent: Set<String>) :
    (Any?) -> AiAgentState.InProgress {
    /**
     * The argument is ignored; every call gives the same message listing all files without
     * content.
     */
    override fun invoke(it: Any?): AiAgentState.InProgress {
        return AiAgentState.InProgress(agent.projectRoot, "Generating ${filesWithoutContent.joinToString()}")
    }
}
