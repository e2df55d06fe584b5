package ai.grazie.code.agents.core.model.agent

/** An agent that an engine can run: its strategy, known by [id]. */
public interface AIAgent {
    public val id: String
}
