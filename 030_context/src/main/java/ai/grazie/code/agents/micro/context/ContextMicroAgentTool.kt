package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import kotlinx.serialization.Serializable

/**
 * A tool that forwards a query given in [Args] to a [ContextMicroAgent] and returns its response.
 * The tool's name and description are derived from the wrapped agent.
 *
 * @constructor Constructs an instance of ContextMicroAgentTool with a specified [ContextMicroAgent].
 */
class ContextMicroAgentTool(
    val agent: ContextMicroAgent
) : SimpleTool<ContextMicroAgentTool.Args>() {
    /**
     * The property name "query" is the argument key the model must send, as the descriptor names
     * it.
     */
    @Serializable
    data class Args(
        @property:LLMDescription("A detailed string query that describes the user's request. The query should include sufficient context to allow the agent to provide an accurate and meaningful response. It must not be empty and should adhere to the expected format to avoid processing errors.")
        val query: String
    ) : Tool.Args

    override val argsSerializer = Args.serializer()

    override val descriptor: ToolDescriptor = ToolDescriptor(
        name = "agent_" + agent.contextAgentId,
        description = agent.description,
        requiredParameters = listOf(
            ToolParameterDescriptor("query", "A detailed string query that describes the user's request.", ToolParameterType.String),
        ),
    )

    /**
     * The query is passed on unchanged, and the agent's text, including any failure message,
     * becomes the tool result.
     */
    override suspend fun doExecute(args: Args): String {
        return agent.execute(args.query)
    }
}
