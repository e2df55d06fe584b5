/*
 * Exposes WebSearchFeature to an agent as a tool named web_search. The agent's arguments are
 * deserialized into Args, where the limit arrives under the JSON key max_results and falls back to
 * 5 when omitted. execute forwards both values unchanged and returns the markdown built by the
 * feature. The description and LLMDescription texts are what the model reads when deciding whether
 * and how to call the tool.
 */
package ai.grazie.code.features.websearch

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * A tool for performing web search queries to obtain AI summarized results.
 */
class WebSearchTool(private val search: WebSearchFeature) : Tool<WebSearchTool.Args, String>(
    argsType = serializer(),
    resultType = serializer(),
    name = TOOL_NAME,
    description = """
        Performs a comprehensive search of the internet using the provided query string.
        The tool retrieves relevant web content providing both the summarized answer, as well as specific excerpts from the search results including URLs where they were found.
        Use this tool when you need to verify current details, retrieve fresh content, or perform exploratory data gathering.
        It does not conduct a deep analysis of the content beyond summarization, ensuring that the focus remains on broad information retrieval.
    """.trimIndent()
) {
    /**
     * @property query The search query string.
     * @property maxResults The maximum number of results for the search.
     */
    @Serializable
    data class Args(
        @property:LLMDescription("The search query string. It should contain keywords that accurately represent the information you wish to retrieve from the web.")
        val query: String,

        @SerialName("max_results")
        @property:LLMDescription("The maximum number of search results to return. Defaults to 5, balancing thoroughness with brevity.")
        val maxResults: Int = 5,
    )

    /**
     * The result is the formatted text, not the raw search data, so the model receives URLs,
     * titles, excerpts and the optional answer as plain markdown.
     */
    override suspend fun execute(args: Args): String {
        return search.execute(args.query, maxResults = args.maxResults)
    }

    companion object {
        const val TOOL_NAME = "web_search"
    }
}
