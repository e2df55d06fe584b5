/*
 * Exposes web search as an agent tool: decoded arguments pass the query and result limit to the
 * injected WebSearchFeature, and its output is wrapped as a text result.
 */
package ai.grazie.code.features.websearch

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

class WebSearchTool(
  private val search: WebSearchFeature
) : Tool<WebSearchTool.Args, ToolResult.Text>() {
  /**
   * Serialization matches properties by name, so query and max_results must keep the names used in
   * the descriptor, and the default of 5 should stay equal to the descriptor's default.
   */
  @Serializable
  data class Args(
    val query: String,
    val max_results: Int = 5,
  ) : Tool.Args

  override val argsSerializer = Args.serializer()
  /**
   * Points to the companion's single descriptor, so every instance reports the same schema.
   */
  override val descriptor = Companion.descriptor

  override suspend fun execute(args: Args): ToolResult.Text {
    val searchResults = search.execute(args.query, args.max_results)
    return ToolResult.Text(searchResults)
  }

  companion object {
    val descriptor = ToolDescriptor(
      name = "web_search",
      description = text { +"Search the web for up-to-date information" },
      requiredParameters = listOf(
        ToolParameterDescriptor(
          name = "query",
          description = text { +"Query to search the web" },
          type = ToolParameterType.String
        )
      ),
      optionalParameters = listOf(
        ToolParameterDescriptor(
          name = "max_results",
          description = text { +"Max results to yield from the search (default: 5)" },
          type = ToolParameterType.Integer,
          default = 5
        )
      )
    )
  }
}
