/*
 * Drives a language-model development loop through MicroAgentBase under the name "dev". execute
 * wraps a query and optional context into a markdown message, and the base class runs it with the
 * system prompt, tool registry and iteration count declared here. All file, edit, shell and find
 * tools share one FileSystemProvider, so every change the agent makes lands in the same file tree
 * rooted at root. Web search is the only optional capability.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.base.ThinkTool
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgentTool
import ai.grazie.code.exec.tools.ExecuteInShellTool
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.features.rewrite.EditFileTool
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.write.FileSystemWriteTools
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

public class WrenchDevAgent<Path : Any>(
    public val root: Path,
    private val search: WebSearchMicroAgent?,
    private val find: FindMicroAgent<Path>,
    private val executableTools: ExecuteCommandFeature<Path>,
    private val files: FileSystemProvider.ReadWrite<Path>,
    handler: EventHandler,
    executor: CodePromptExecutor
): MicroAgentBase("dev", handler, executor) {
    /**
     * When the base execute yields null, the fixed text "Failed to develop code" is returned
     * instead, so callers always receive a string. The message holds a QUERY section, an optional
     * CONTEXT section and a line giving the project root.
     */
    public suspend fun execute(query: String, context: String? = null): String {
        return execute {
            it.run {
                markdown {
                    h1("QUERY")
                    +query

                    // Only null skips the section; an empty string still produces a CONTEXT
                    // heading with no body.
                    if (context != null) {
                        h1("CONTEXT")
                        +context
                    }

                    +"Project is located at $root"
                }
            }
        } ?: "Failed to develop code"
    }

    /**
     * All tools sit in a single stage, so the model can pick any of them at every step.
     */
    override val tools: ToolRegistry = ToolRegistry {
        stage {
            with(FileSystemReadTools) {
                all(files)
            }

            with(FileSystemWriteTools) {
                all(files)

                // The edit tool also receives the prompt executor, so edits may issue model calls
                // of their own.
                tool(EditFileTool(executor, false, files))
            }

            tool(ExecuteInShellTool(executableTools, executor, files))

            tool(ThinkTool)

            tool(FindMicroAgentTool(find, files))

            // Without a search agent the tool is not registered, and the model never sees a web
            // search option.
            search?.let { tool(WebSearchMicroAgentTool(it)) }
        }
    }

    override val iterations: Int = 500

    /**
     * The model and prompt id are fixed here. The system text lists workflow phases and principles
     * built by DevPhases and DevPrinciples.
     */
    override val prompt: Prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_3_7, id = "code-engine-dev-agent") {
        system {
            markdown {
                +"""
                        You are a highly skilled programmer tasked with updating provided code base in line with the provided task.
                    """.trimIndent()

                // ThinkTool.name is interpolated so the instruction always matches the registered
                // tool's name.
                h2("PHASED DEVELOPMENT WORKFLOW")
                +"Use ${ThinkTool.name} to document your decisions and results for each phase."
                +"The phases of the development workflow are outlined below:"
                newline()

                numbered {
                    DevPhases()
                }
                newline()

                h2("KEY PRINCIPLES")
                bulleted {
                    DevPrinciples()
                }
                newline()

                h2("RESPONSE FORMAT")
                +"Outline what has been done, how and what steps were made"
            }
        }
    }
}
