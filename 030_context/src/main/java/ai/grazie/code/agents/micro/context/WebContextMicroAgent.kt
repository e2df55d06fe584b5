/*
 * Answers a natural-language research request by running a ReAct-style agent whose only tool
 * delegates to an injected inner web search agent. Construction fixes the agent's caller-facing
 * description, its tool registry, a large model size and a system prompt describing an explore,
 * analyse, iterate and synthesise workflow. Each call to execute sends the query to the base
 * class's run loop as a user message and returns its text. When that loop yields null, a fixed
 * failure string is returned instead.
 */
package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.grazie.code.agents.micro.profile.LLMSize
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgentTool
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.prompt.markdown.markdown

/**
 * A specialized AI agent for fetching requested information from the internet.
 *
 * This agent acts as a web research assistant, leveraging specialized (inner) search agents
 * to gather and validate information from the internet.
 */
class WebContextMicroAgent(
    private val search: WebSearchMicroAgent,

    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor,
    agentLLMProfile: AgentLLMProfile
) : MicroReactAgent(
    id = "agent-web-context",

    handler,
    executor,
    agentLLMProfile
), ContextMicroAgent {

    override val contextAgentId: String = "web_context"

    /**
     * Built once as markdown and shown to callers choosing an agent. It asks that the query state
     * both what to look for (terms, URLs, concepts) and how the answer should be structured.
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
     * The registry holds a single tool wrapping the constructor's search agent, so every web
     * lookup this agent makes goes through that inner agent.
     */
    override val tools = ToolRegistry {
        tool(
            WebSearchMicroAgentTool(search),
        )
    }

    override val modelSize = LLMSize.Large

    /**
     * The system prompt is fixed and holds no query text. The query arrives separately in execute,
     * so one instance can serve many queries.
     */
    override val prompt =
        prompt("code-engine-web-context-agent") {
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
     * The query sits in a blockquote under a "Query:" label, which keeps it apart from the
     * instructions. The elvis fallback means callers get a non-null String even when the run
     * produces no result.
     */
    override suspend fun execute(query: String): String = execute { agent ->
        agent.run(
            markdown {
                +"Query:"
                blockquote(query)
                newline()
            }
        )
    } ?: "Failed to provide details for query"

}
