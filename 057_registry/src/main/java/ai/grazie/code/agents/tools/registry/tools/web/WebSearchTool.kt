package ai.grazie.code.agents.tools.registry.tools.web

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Base class for a tool that performs web-based search queries.
 *
 * This abstract class defines the contract for tools that find relevant web pages
 * based on a textual query and return structured results including a synthesized summary.
 *
 * Implementations are responsible for connecting to specific web search APIs.
 *
 * @see Tool
 */
public abstract class WebSearchTool : Tool<WebSearchTool.Args, WebSearchTool.Result>() {

    /**
     * maxResults is an upper bound, not an exact count. A call that omits it gets 5.
     */
    @Serializable
    public data class Args(
        val query: String,
        val maxResults: Int = 5
    ) : Tool.Args

    /**
     * publishedDate may be null, so consumers must handle pages without a date.
     */
    @Serializable
    public data class PageResult(
        val title: String,
        val url: String,
        val content: String,
        val publishedDate: String?,
    )

    /**
     * The descriptor promises that results are sorted by relevance, with answer as the synthesized
     * summary.
     */
    @Serializable
    public data class Result(
        val answer: String,
        val results: List<PageResult>
    ) : Tool.Result

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * Parameter names here must match the Args property names, because arguments are decoded with
     * argsSerializer. The default of 5 repeats Args.maxResults and must change along with it.
     */
    override val descriptor: ToolDescriptor = ToolDescriptor(
        "__web_search__",
        "Retrieves the most relevant web pages based on a search query.\nThe tool will return the following information:\n- A brief summary of the top results, providing a synthesized overview.\n- Pages sorted by relevance with. Content field of the page provides relevant info from the page in a text format.",
        listOf(
            ToolParameterDescriptor(
                "query",
                "The search string input, typically between 10 and 100 characters.",
                ToolParameterType.String
            ),
            ToolParameterDescriptor(
                "maxResults",
                "Maximum number of results to return, default is 5.",
                ToolParameterType.Integer,
                5
            )
        )
    )

}
