package ai.grazie.code.agents.micro.context

/**
 * A micro agent that answers a natural-language query with facts from one source of context; other
 * agents call it as the tool `agent_<contextAgentId>`, told of it by its [description].
 */
public interface ContextMicroAgent {
    public val contextAgentId: String
    public val description: String

    public suspend fun execute(query: String): String
}
