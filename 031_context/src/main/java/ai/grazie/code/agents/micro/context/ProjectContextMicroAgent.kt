/*
 * Answers natural-language questions about a project by running a language model with file,
 * structure and text search tools over a read-only file system provider. The class extends
 * MicroAgentBase with a fixed id and serves as a ContextMicroAgent through contextAgentId and
 * description. The tools registry builds a single stage from this agent instance and the executor.
 * The prompt holds fixed system instructions. execute wraps each query in a user message, runs it
 * through the base execute, and falls back to a fixed string when that yields null.
 */
package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

class ProjectContextMicroAgent<Path : Any>(
    internal val findAgent: FindMicroAgent<Path>,
    internal val files: FileSystemProvider.ReadOnly<Path>,

    eventHandler: EventHandler,
    executor: CodePromptExecutor,

    online: Boolean = true
): MicroAgentBase("agent-project-context", eventHandler, executor, online), ContextMicroAgent {

    override val contextAgentId: String = "project_context"

    /**
     * Built once at construction, this Markdown tells callers what the query text should spell
     * out, namely what to search for and how results should be shaped.
     */
    override val description: String = markdown {
        +"Retrieves factual data from the current project utilizing:"
        bulleted {
            item("File system tools, such as reading files and listing directories")
            item("Structure search tools, such as searching via globs through the project folders")
            item("Text search tools, such as regex-based searches for code elements and content")
        }
        br()
        +"Requires query to be provided in natural language and outline:"
        bulleted {
            item("Specifics on what to search for in terms of folders, types of elements or overall semantic information about the project")
            item("Expectations on how the results should be structured and presented")
        }
    }

    override val tools: ToolRegistry = ToolRegistry {
        // The qualified this@ProjectContextMicroAgent is needed because, inside the builder
        // lambdas, a bare this refers to the builder receiver rather than the agent.
        stage { projectContextToolStage(this@ProjectContextMicroAgent, executor) }
    }

    /**
     * The system prompt is tied to the sonnet_3_5 model under the id "code-engine-context-agent"
     * and is built once per instance.
     */
    override val prompt: Prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_3_5, "code-engine-context-agent") {
        system {
            markdown {
                +"You are an assistant specialized in repository analysis. Your task is to provide precise, evidence-backed details based on repository data."

                newline()

                h2("WORKFLOW")

                bulleted {
                    item("Exploration: Map the repository using file reading and directory listing tools.")
                    item("Analysis: Decompose the query and validate against file structure and content.")
                    item("Iteration: Refine your data retrieval with additional searches if necessary.")
                    item("Synthesis: Compile a response with specific file paths, code excerpts, and necessary details.")
                }

                newline()

                h2("OUTPUT FORMAT")

                bulleted {
                    item("Clearly state the query being answered.")
                    item("Provide factual details including file locations, directory paths, and code snippets.")
                    item("Include contextual notes where appropriate.")
                }

                newline()

                h2("KEY PRINCIPLES")

                bulleted {
                    item("Accuracy – Ensure every detail is validated with clear evidence from the repository.")
                    item("Clarity – Use direct language and structured formatting.")
                    item("Detail – Provide all necessary specifics to fully answer the query.")
                }

                newline()
            }
        }
    }

    /**
     * The query is placed verbatim in a blockquote between fixed instructions. If the base execute
     * returns null, the caller gets "Failed to provide details for query", so this method never
     * returns null.
     */
    override suspend fun execute(query: String): String {
        return execute {
            it.run {
                markdown {
                    +"Your task is to provide specific details for the following query based on repository data."
                    newline()
                    +"Query:"
                    blockquote(query)
                    newline()
                    +"Remember to focus on providing factual information directly addressing the query, without reworking the query or providing suggestions."
                    newline()
                }
            }
        } ?: "Failed to provide details for query"
    }
}
