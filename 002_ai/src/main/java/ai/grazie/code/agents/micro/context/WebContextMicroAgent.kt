/*
 * Wraps a web search sub-agent as the only tool of a ReAct-style context agent that answers
 * natural-language queries with a large model. The markdown description tells callers how to
 * phrase a query, and the system prompt fixes the workflow and output rules. execute hands the
 * query to the inherited run loop and returns a fixed message when that loop yields null.
 */
package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.grazie.code.agents.micro.profile.LLMSize
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgentTool
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.prompt.markdown.markdown

/**
 * The search agent is kept only to build its tool; handler, executor and profile go straight to
 * the base agent under the fixed id "agent-web-context".
 */
class WebContextMicroAgent(
    private val search: WebSearchMicroAgent,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor,
    agentLLMProfile: AgentLLMProfile,
) : MicroReactAgent(
    id = "agent-web-context",
    handler = handler,
    executor = executor,
    agentLLMProfile = agentLLMProfile,
), ContextMicroAgent {
    /**
     * This context id is a separate fixed string from the base agent id passed above.
     */
    override val contextAgentId: String = "web_context"
    /**
     * Built once at construction, this states the query contract: what to search for, and how the
     * results should be shaped.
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
     * The registry holds exactly one tool, so every search the model makes goes through the
     * wrapped WebSearchMicroAgent.
     */
    override val tools: ToolRegistry = ToolRegistry {
        tool(WebSearchMicroAgentTool(search))
    }

    override val modelSize: LLMSize get() = LLMSize.Large

    /**
     * The prompt holds only a system message; the user's query is not part of it and arrives
     * through run in execute.
     */
    override val prompt: Prompt = prompt("code-engine-web-context-agent") {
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

    override suspend fun execute(query: String): String {
        val result = execute { run(query) }

        // A null result becomes a fixed failure text, so callers always get a String and must
        // detect failure by its content.
        return result ?: "Failed to provide details for query"
    }
}
