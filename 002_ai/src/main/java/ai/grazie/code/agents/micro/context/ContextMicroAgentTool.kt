package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/**
 * Tool that exposes a context micro-agent to other agents.
 *
 * Presents itself to other agents as a single-purpose tool that delegates
 * the query to the wrapped micro-agent
 */
class ContextMicroAgentTool(
    val agent: ContextMicroAgent
) : Tool<ContextMicroAgentTool.Args, String>() {

    /**
     * Query arguments with built-in usage instructions
     */
    @Serializable
    data class Args(
        @param:LLMDescription(
            "A detailed string query that describes the user's request. " +
                    "The query should include sufficient context to allow the agent " +
                    "to provide an accurate and meaningful response. " +
                    "It must not be empty and should adhere to the expected format " +
                    "to avoid processing errors."
        )
        val query: String
    )

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val resultSerializer: KSerializer<String> = String.serializer()

    /**
     * Derived from the wrapped agent's id, e.g. "project_context" gives "agent_project_context";
     * two agents sharing an id yield the same tool name.
     */
    override val name: String = "agent_${agent.contextAgentId}"

    /**
     * Copied once at construction, so what callers see tracks the agent's description at that
     * moment.
     */
    override val description: String = agent.description

    /**
     * The query is handed to the agent as is.
     */
    override suspend fun execute(args: Args): String = agent.execute(args.query)
}
