/*
 * Exposes WebSearchMicroAgent as a tool: the call's arguments are decoded into Args through
 * argsSerializer, and doExecute hands the query to the agent and returns its text answer.
 */
package ai.grazie.code.agents.micro.query.search

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import kotlinx.serialization.Serializable

/** Hands a query to the [agent], which searches the web as deeply as it needs to. */
public class WebSearchMicroAgentTool(private val agent: WebSearchMicroAgent) : SimpleTool<WebSearchMicroAgentTool.Args>() {
    @Serializable
    public data class Args(val query: String) : Tool.Args

    override val argsSerializer = Args.serializer()

    /**
     * Reuses the companion descriptor, so the tool's name and parameters are available without an
     * instance.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun doExecute(args: Args): String = agent.execute(args.query)

    public companion object {
        // The query is the only parameter and it is required, matching the single field of Args.
        public val descriptor: ToolDescriptor = ToolDescriptor(
            name = "deep_web_search",
            description = "Researches a question on the web: searches several times, cross-checks the sources and answers with the facts found and their URLs.",
            requiredParameters = listOf(
                ToolParameterDescriptor("query", "The question to research, with the details that matter for the answer", ToolParameterType.String),
            ),
        )
    }
}
