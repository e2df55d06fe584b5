/*
 * Defines a context agent that answers natural-language queries with facts found by web search.
 * The description tells callers what a query must spell out. The tool registry exposes only the
 * wrapped web search agent. The system prompt steers the model through exploring, analysing,
 * re-searching and synthesising. execute wraps each query in markdown and hands it to the base
 * class's execute, substituting a fixed message when that yields null.
 */
package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgentTool
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * The id "agent-web-context", the handler, the executor and the online flag all go straight to
 * MicroAgentBase; online is true unless the caller says otherwise.
 */
public class WebContextMicroAgent(
    internal val search: WebSearchMicroAgent,
    handler: EventHandler,
    executor: CodePromptExecutor,
    online: Boolean = true,
) : MicroAgentBase("agent-web-context", handler, executor, online), ContextMicroAgent {
    /**
     * This id differs from the one passed to MicroAgentBase, so both must change together if
     * either is renamed.
     */
    override val contextAgentId: String = "web_context"

    /**
     * Callers read this text to learn that a query needs search specifics and the expected result
     * layout.
     */
    override val description: String = markdown {
        +"Retrieves factual data from the internet utilizing web search tools"
        br()
        +"Requires query to be provided in natural language and outline:"
        bulleted {
            item("Specifics on what to search for in terms of specific terms, elements, urls, and concepts")
            item("Expectations on how the results should be structured and presented")
        }
    }

    /**
     * One stage holding one tool, so the model can only reach the web through the search agent.
     */
    override val tools: ToolRegistry = ToolRegistry {
        stage {
            tool(WebSearchMicroAgentTool(search))
        }
    }

    override val prompt: Prompt = prompt(
        JetBrainsAIModels.Anthropic.sonnet_3_5,
        "code-engine-web-context-agent",
    ) {
        system {
            markdown {
                +"You are a web research assistant with a single goal: provide factual, validated and detailed answer for a natural language query using web search tools."
                newline()
                h2("WORKFLOW")
                bulleted {
                    item("Exploration: Find relevant web data and validate sources.")
                    item("Analysis: Decompose the query into key components, cross-reference data sources.")
                    item("Iterate: If based on analysis you do not believe the query is answered, rework the search queries and iterate again.")
                    item("Synthesis: Present organized, evidence-backed details.")
                }
                newline()
                h2("OUTPUT FORMAT")
                bulleted {
                    item("Present specific details (facts, figures, links) that directly address the query.")
                    item("Add contextual notes where necessary.")
                }
                newline()
                h2("KEY PRINCIPLES")
                bulleted {
                    item("Accuracy – validate all data against credible sources.")
                    item("Clarity – use clear language and constructions.")
                    item("Detalization - ensure to provide all the necessary details to answer the request")
                }
                newline()
            }
        }
    }

    /**
     * If the base execute returns null, callers get the fixed failure string rather than null.
     */
    override suspend fun execute(query: String): String = execute {
        it.run {
            markdown {
                +"Query:"
                blockquote(query)
                newline()
            }
        }
    } ?: "Failed to provide details for query"
}
