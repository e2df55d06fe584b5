/*
 * Sets up a micro agent, with context id "web_context", that runs a fixed prompt on a fixed
 * Anthropic model and uses a tool stage built from this agent. The constructor flags and the event
 * handler go straight to the base class. execute wraps the query as markdown, runs the base
 * execute on it, and returns a fixed failure message when that yields null.
 */
package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroCodeReactAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

class WebContextMicroAgent(
    private val search: WebSearchMicroAgent,
    handler: EventHandler,
    executor: CodePromptExecutor,
    online: Boolean = true,
) : MicroCodeReactAgent("agent-web-context", handler, executor, online),
    ContextMicroAgent {

    override val contextAgentId: String = "web_context"
    override val description: String = markdown { webContextDescription }
    override val tools = ToolRegistry {
        // The label picks the outer agent; a bare this inside this lambda would refer to the
        // builder's receiver instead.
        stage { webContextTools(this@WebContextMicroAgent) }
    }

    override val prompt: Prompt = prompt(
        model = JetBrainsAIModels.Anthropic.sonnet_3_5,
        id = "code-engine-web-context-agent",
    ) { webContextPrompt() }

    /**
     * The query is quoted under a "Query:" label with a trailing newline. The elvis fallback means
     * callers always get a String, even when the base execute returns null.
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
