/*
 * Sets up an agent that has a language model run a terminal command in a chosen directory and
 * report on what happened. Its tools and system prompt are built once, when the object is
 * constructed. `execute` then builds the user message from the working path and the command draft,
 * hands it to the base class's `execute`, and returns the model's answer as a string.
 */
package ai.grazie.code.agents.micro.exec.run

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.base.OnlineModeEnabled
import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.code.exec.tools.ExecuteInProcessTool
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.utils.link
import ai.grazie.code.prompt.agents.trajectory
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * Path is whatever path type the file system and terminal providers share; root is the working
 * directory used whenever execute is given no path.
 */
class RunMicroAgent<Path : Any>(
    private val root: Path,
    private val fs: FileSystemProvider.ReadWrite<Path>,
    private val terminal: TerminalExecutionProvider<Path>,
    handler: EventHandler,
    executor: CodePromptExecutor,
    online: Boolean = false
) : MicroAgentBase("exec", handler, executor, online) {

    /**
     * The file read tools and the command tool share one stage, so the model can look at files
     * before or after running commands; the command tool also gets this agent's executor and fs.
     */
    override val tools: ToolRegistry = ToolRegistry {
        stage {
            with(FileSystemReadTools) { all(fs) }
            tool(ExecuteInProcessTool(ExecuteInHostCommandFeature(terminal), executor, fs))
        }
    }

    /**
     * The model and prompt name are fixed here, and the whole system text is built once per agent
     * instance.
     */
    override val prompt: Prompt = prompt(JetBrainsAIModels.Google.flash2_0, "code-engine-exec-agent") {
        system {
            markdown {
                +"You are a command execution assistant that analyzes, executes, and validates commands based on user queries."
                newline()

                // The online constructor flag affects only this line of the prompt.
                if (online) OnlineModeEnabled()

                br()
                h2("USER INPUTS")
                bulleted {
                    item("Command: A pre-specified command draft that should be executed")
                    item("Query: The user's natural language request for what to retrieve from the command output")
                    item("Working Path: A specific path where commands should be executed")
                }
                br()
                h2("EXAMPLE TRAJECTORIES")
                // Each stored example trajectory is rendered in turn under the heading above.
                RunMicroAgentExamples.examples.forEach { trajectory(it) }
                br()
                h2("KEY PRINCIPLES")
                bulleted {
                    item("Always use relative paths instead of absolute ones. Absolute path may lead to unexpected results due to sandbox restrictions.")
                    item("Stop execution of commands if the error is due to configuration which you cannot fix")
                    item("Use plain terminal-compatible commands")
                }
                br()
                h2("RESPONSE FORMAT")
                numbered {
                    item("Command Details: Specify the command or commands executed and the rationale behind its selection")
                    item("Execution Results: Provide a summary of the output achieved, including any notable results or failures")
                    item("Error Details: If the command fails, include comprehensive diagnostics such as error messages, error codes, log excerpts, and configuration issues.")
                    item("Provide Excerpts: Provide excerpts of the command output to help the user understand the problem, including repetition in summary of specific compilation errors, configuration issues and whole chunks of output.")
                    item("Be Verbose: Provide as much context as possible to help the user understand the problem")
                }
            }
        }
    }

    /**
     * Returns the base execute result, or the fixed failure text when that result is null, so
     * callers never get null.
     */
    suspend fun execute(command: String, path: Path?): String =
        execute {
            // A null path falls back to root, and the chosen path is passed through link with fs
            // before it is put into the message.
            val currentPath = link(path ?: root, fs)
            it.run {
                markdown {
                    +"Current path is at $currentPath"
                    br()
                    +"Use the following command as a starting point:"
                    // The command goes in a code block as a starting point, so the model may
                    // adjust it before running it.
                    codeblock(command)
                }
            }
        } ?: "Command execution failed."
}
