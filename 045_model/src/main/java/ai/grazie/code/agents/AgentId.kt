package ai.grazie.code.agents

/** The agents that run through an agent client; [id] names the agent's requests. */
public enum class AgentId(public val id: String) {
    ProjectGeneration("project-generation"),
}
