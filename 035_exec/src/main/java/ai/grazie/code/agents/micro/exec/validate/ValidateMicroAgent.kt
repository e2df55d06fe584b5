/*
 * Runs a language-model agent that executes lint, compile or test commands for a project and
 * reports the results in a set structure. The tool stage works on the same fs and terminal
 * providers: reading and writing files, edits, a think tool and host command execution. The system
 * prompt sets the model and the agent's rules. execute adds the caller's context and query to that
 * prompt and hands them to the base class.
 */
package ai.grazie.code.agents.micro.exec.validate

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.base.OnlineModeEnabled
import ai.grazie.code.agents.micro.base.ThinkTool
import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.code.exec.tools.ExecuteInProcessTool
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.features.rewrite.EditFileTool
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.write.FileSystemWriteTools
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * Path is shared by fs and terminal, so the file tools and the command tool work on one path type.
 */
class ValidateMicroAgent<Path : Any>(
    private val fs: FileSystemProvider.ReadWrite<Path>,
    private val terminal: TerminalExecutionProvider<Path>,
    handler: EventHandler,
    executor: CodePromptExecutor,
    online: Boolean = false,
) : MicroAgentBase(id = "validate", handler = handler, executor = executor, online = online) {

    override val tools: ToolRegistry = ToolRegistry {
        stage {
            FileSystemReadTools.all(this, fs = fs)
            FileSystemWriteTools.all(this, fs = fs)
            // Edits are written through fs. The prompt, not the tool set, limits edits to build or
            // configuration files.
            tool(
                EditFileTool(
                    executor = executor,
                    fs = fs
                )
            )
            tool(ThinkTool)

            // Commands run on the host through terminal. This is the tool the prompt relies on to
            // actually lint, compile or test.
            tool(
                ExecuteInProcessTool(
                    feature = ExecuteInHostCommandFeature(terminal),
                    executor = executor,
                    fs = fs,
                )
            )
        }
    }

    /**
     * Built once when the agent is constructed, so the online check below uses the constructor
     * value and cannot change later.
     */
    override val prompt: Prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_3_5, id = "code-engine-compile-agent") {
        system {
            markdown {
                +"You are a validation assistant that is focused on executing linting, compilation or test commands based on user requirements."
                +("Based on the provided query, context and your understanding of project, " +
                    "you have to execute validation command and pass the output to the user.")
                newline()

                h2("KEY PRINCIPLES")
                bulleted {
                    item("Fail fast -- stop execution of commands if compilation does not pass or tests and pass the information back to the user.")
                    item("Use plain terminal-compatible commands, enforce plain modes for them via standard arguments")
                    item("DO NOT fix any issues, unless it is configuration one.")
                    item("NEVER modify any code files in the project, unless they are build related.")
                }
                br()

                h2("STRUCTURED OUTPUT")
                // The numbered items set the reply sections that callers of execute get back as
                // plain text.
                numbered {
                    item("Provide 'summary' of the results separately")
                    item("For each of the errors encountered, provide message, filepath, line number, and excerpt of the error")
                    item("If you had to install dependencies or tools, provide details in 'environment changes'")
                }

                // Online-mode content is added only when online is true. Otherwise the system text
                // ends after the output rules.
                if (online) {
                    OnlineModeEnabled()
                }
                br()
            }
        }
    }

    /**
     * Context comes before the query, each in its own code block under a heading. A null result
     * from the base execute becomes a fixed failure message, so this method never returns null.
     */
    suspend fun execute(query: String, context: String): String {
        return execute {
            it.run {
                markdown {
                    h2("CONTEXT")
                    codeblock(context)

                    h2("QUERY")
                    codeblock(query)
                }
            }
        } ?: "Compilation or linting command execution failed."
    }
}
