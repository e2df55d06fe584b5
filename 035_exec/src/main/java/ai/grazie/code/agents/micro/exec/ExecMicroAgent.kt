package ai.grazie.code.agents.micro.exec

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.base.OnlineModeEnabled
import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.code.exec.tools.ExecuteInProcessTool
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.exec.tools.execute.ExecuteInSandboxCommandFeature
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.utils.link
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.vfs.mapped.PathMapping
import ai.grazie.code.prompt.agents.trajectory
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * A specialized agent for executing commands within a sandbox environment.
 * Extends the base micro agent to provide command execution capabilities.
 */
public class ExecMicroAgent<HostPath : Any, SandboxPath : Any>(
    private val root: SandboxPath,
    private val fs: FileSystemProvider.ReadWrite<SandboxPath>,
    private val mapping: PathMapping<HostPath, SandboxPath>,
    private val terminal: TerminalExecutionProvider<HostPath>,
    handler: EventHandler,
    executor: CodePromptExecutor,
    online: Boolean = false,
) : MicroAgentBase("exec", handler, executor, online) {

    /**
     * Defines the registry of tools available to the execution agent.
     * Includes file system tools and command execution tools.
     */
    override val tools: ToolRegistry = ToolRegistry {
        stage {
            // The same fs object is passed as a read-only view here and as a Serialization view
            // below, so the provider given to the constructor must implement both interfaces as
            // well as ReadWrite.
            FileSystemReadTools.all(this, fs)

            // The layers nest: the host command feature runs on the HostPath terminal, and the
            // sandbox feature outside it is the only layer given the path mapping between sandbox
            // and host paths. The tool summarizes the command output with the LLM.
            tool(
                ExecuteInProcessTool(
                    ExecuteInSandboxCommandFeature(ExecuteInHostCommandFeature(terminal), executor, mapping),
                    executor,
                    fs
                )
            )
        }
    }

    /**
     * Defines the prompt template for the execution agent.
     * Provides detailed instructions on command execution behavior and response format.
     */
    override val prompt: Prompt = prompt(JetBrainsAIModels.Google.flash2_0, "code-engine-exec-agent") {
        system {
            markdown {
                +"You are a command execution assistant that analyzes, executes, and validates commands based on user queries."
                newline()

                // The online-mode section is added only when online is true, between the opening
                // line and the inputs.
                if (online) {
                    OnlineModeEnabled()
                }
                br()

                h2("USER INPUTS")
                bulleted {
                    item("Command: A pre-specified command draft that should be executed")
                    item("Query: The user's natural language request for what to retrieve from the command output")
                    item("Working Path: A specific path where commands should be executed")
                }
                br()

                h2("EXAMPLE TRAJECTORIES")
                // Each example is rendered as a trajectory in list order; an empty list leaves the
                // heading with no examples.
                for (example in ExecMicroAgentExamples.examples) {
                    trajectory(example)
                }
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
     * Executes a command with optional context in the specified path.
     *
     * @param command The command to be executed
     * @param path The path where the command should be executed, null for default root
     * @param context Additional context for command execution, null if none
     * @return The result of the command execution, or a failure message if execution fails
     */
    public suspend fun execute(command: String, path: SandboxPath?, context: String? = null): String {
        // The base execute may yield null, in which case a fixed failure message is returned, so
        // callers always get a String.
        return execute {
            val currentPath = link(path ?: root, fs)
            it.run {
                markdown {
                    +"Current path is at $currentPath"
                    br()
                    +"Use the following command as a starting point:"
                    codeblock(command)
                    br()

                    // The context block is skipped only for null; an empty string still adds the
                    // heading and an empty quote.
                    if (context != null) {
                        +"The following context was provided:"
                        blockquote(context)
                        br()
                    }
                }
            }
        } ?: "Command execution failed."
    }
}
