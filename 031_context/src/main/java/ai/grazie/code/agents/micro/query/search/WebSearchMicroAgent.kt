/*
 * Sets up a micro agent whose only tool is a web search, under a fixed system prompt, and answers
 * a query with the agent's result, optionally condensed chunk by chunk against the query.
 */
package ai.grazie.code.agents.micro.query.search

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.features.summarize.ContentSummarizerFeature
import ai.grazie.code.features.websearch.WebSearchFeature
import ai.grazie.code.features.websearch.WebSearchTool
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * Searches the web for a query, as often as the LLM finds it needs to, and answers with what it
 * found. With [resultSplitWithLLM], the answer is split into chunks that the LLM condenses to what
 * bears on the query.
 */
public class WebSearchMicroAgent(
    feature: WebSearchFeature,
    eventHandler: EventHandler,
    executor: CodePromptExecutor,
    private val resultSplitWithLLM: Boolean = false,
) : MicroReactAgent("web-search", eventHandler, executor) {
    /**
     * Built once per agent from the same executor, and used only when resultSplitWithLLM is set.
     */
    private val summarizer = ContentSummarizerFeature(executor)

    override val tools: ToolRegistry = ToolRegistry {
        // The single default stage registered here holds the only tool the agent can call.
        stage { tool(WebSearchTool(feature)) }
    }

    override val maxAgentIterations: Int = 30

    override val prompt: Prompt = prompt(JetBrainsAIModels.OpenAI.GPT4_1, "code-engine-web-search-agent") {
        system {
            markdown {
                +"You are a web search assistant. Find up-to-date, factual information for the user's query with the ${WebSearchTool.descriptor.name} tool."
                bulleted {
                    item("Break the query down and search for each part; refine the search terms when the results miss the point.")
                    item("Cross-check facts against several sources.")
                    item("Answer with the facts found, each with the URL it comes from.")
                }
            }
        }
    }

    public suspend fun execute(query: String): String {
        // A null from the base execute becomes a fixed failure text, so callers such as
        // WebSearchMicroAgentTool always receive a string.
        val answer = execute {
            // The query is added after a Query: label, unchanged.
            it.run {
                +"Query:"
                +query
            }
        } ?: return "Failed to search the web for the query"
        if (!resultSplitWithLLM) return answer
        // The chunk summaries are kept in order and joined with a blank line between them; the
        // failure text above is never summarised.
        return summarizer.summarizeByChunks(answer, query).joinToString("\n\n") { it.summary }
    }
}
