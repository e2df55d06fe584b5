/*
 * Defines a micro agent with no tools that asks the model to pick at most five words from a
 * development task that may name code entities, returning them as one space-separated line. The
 * query goes to `execute`, which wraps it in markdown under a "Query:" label as a blockquote and
 * runs it through the base agent's `execute`. A null result there becomes a fixed failure message.
 * The id and description identify the agent to wrappers such as `ContextMicroAgentTool`.
 */
package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

internal class CodeEntitiesExtractorMicroAgent(
    handler: EventHandler,
    executor: PromptExecutor,
) : MicroReactAgent(
    id = "agent-code-entities-extractor",
    handler = handler,
    executor = executor,
), ContextMicroAgent {
    // The agent works without any tools; a fresh empty registry is built on each access
    override val tools: ToolRegistry
        get() = ToolRegistry { }
    /**
     * The prompt is built once per instance with a fixed model and prompt id; only the user
     * message changes per call.
     */
    override val prompt: Prompt = prompt(JetBrainsAIModels.OpenAI.GPT4_1, "code-engine-agent-code-entities-extractor-agent") {
        system {
            markdown {
                +"You are a highly intelligent and accurate code entities recognition system."
                +"You are working on a software project. You are given a software development task."
                +"Your task is to identify a few (no more than five) most likely words that could be code entities."
                newline()

                h2("INSTRUCTIONS")
                bulleted {
                    item("Identify all words that could potentially refer to code entities (files, modules, classes, functions, etc.) in the task.")
                    item("Rank these words by likelihood of being a code entity relevant to the task and choose at most five of them.")
                    // An empty answer is allowed here, so callers can get an empty string back,
                    // which `execute` passes through unchanged.
                    item("If no words meet the criteria for being a potential definition, your response must be empty.")
                    item("Provide AT MOST 5 words separated by space. Only include words that have a reasonable chance of being code entities related to the task.")
                }
                newline()

                h2("OUTPUT FORMAT")
                bulleted {
                    item("One line of words separated by space, e.g. 'connectToServer HttpClient database'")
                }
                newline()
            }
        }
    }

    /**
     * `ContextMicroAgentTool` prefixes this, so the tool is exposed as
     * "agent_code_entities_extractor".
     */
    override val contextAgentId = "code_entities_extractor"

    override val description = markdown {
        +"Retrieves code entities from a given query"
    }

    override suspend fun execute(query: String): String {
        // The fallback text applies only when the base `execute` yields null.
        return execute { agent ->
            agent.run(markdown {
                +"Query:"
                blockquote(query)
                newline()
            })
        } ?: "Failed to provide details for query"
    }

}
