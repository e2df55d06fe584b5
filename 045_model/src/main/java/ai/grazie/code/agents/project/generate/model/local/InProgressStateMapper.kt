package ai.grazie.code.agents.project.generate.model.local

import ai.grazie.code.agents.AiAgentState

internal class InProgressStateMapper<Path>(private val agent: ProjectGenerationLocalAgent<Path, *, *>, private val filesWithoutContent: Set<String>) :
    (Any?) -> AiAgentState.InProgress<Path> {
    /**
     * The argument is ignored; every call gives the same message listing all files without
     * content.
     */
    override fun invoke(it: Any?): AiAgentState.InProgress<Path> {
        return AiAgentState.InProgress(agent.projectRoot, "Generating ${filesWithoutContent.joinToString()}")
    }
}
