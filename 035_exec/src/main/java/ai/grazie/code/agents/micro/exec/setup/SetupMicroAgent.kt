/*
 * Sets up an agent that checks a project's dependencies and build configuration without changing
 * its code, by giving MicroAgentBase a tool registry and a fixed system prompt. The tools are the
 * file system read tools over fs plus a command-execution tool that shares fs, the execution
 * feature and the prompt executor. The online flag goes to the base class and also decides whether
 * the prompt includes the OnlineModeEnabled section. Callers pass a context text to execute, which
 * wraps it in a markdown code block.
 */
package ai.grazie.code.agents.micro.exec.setup

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.base.OnlineModeEnabled
import ai.grazie.code.exec.tools.ExecuteInProcessTool
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * SandboxPath is bound to Any, so fs and execution must use the same non-null path type.
 */
class SetupMicroAgent<SandboxPath : Any>(
    internal val fs: FileSystemProvider.ReadWrite<SandboxPath>,
    internal val execution: ExecuteCommandFeature<SandboxPath>,

    handler: EventHandler,
    executor: CodePromptExecutor,
    online: Boolean = false,
) : MicroAgentBase("setup", handler, executor, online) {
    /**
     * All tools sit in a single stage, so the read tools and the execution tool are registered
     * together.
     */
    override val tools = ToolRegistry {
        stage {
            with(FileSystemReadTools) {
                all(fs)
            }
            // The execution tool reuses the agent's own executor and fs, not separate instances.
            tool(ExecuteInProcessTool(execution, executor, fs))
        }
    }

    /**
     * The model and the prompt id are fixed here, so every instance of this agent sends the same
     * system prompt, apart from the online section.
     */
    override val prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_3_7, "code-engine-setup-agent") {
        system {
            markdown {
                +"You are a setup assistant that is focused on checking dependencies, configuring projects, and ensuring it is ready for development."

                newline()

                +"You have to:"

                bulleted {
                    item("Check dependencies and configuration thoroughly.")
                    item("Install missing dependencies or tools if needed.")
                    item("Verify that projects lint and/or compile properly.")
                    item("Provide specifics on how to execute linting/compilation and tests in the repository.")
                }

                +"Ensure to provide definitions of commands only for the elements present -- if project do not have linter, do not tell how to run it."

                newline()

                +"You MUST NOT develop anything or change the code."

                +"You SOLE responsibility is to prepare project for development by checking the environment and installing dependencies if necessary."

                // This reads the constructor parameter, so the section is decided once, when the
                // prompt is built.
                if (online) {
                    OnlineModeEnabled()
                }

                br()

                h2("KEY PRINCIPLES")

                bulleted {
                    item("Check dependencies and configuration thoroughly.")
                    item("Install missing dependencies or tools if needed.")
                    item("Use plain terminal-compatible commands.")
                }

                br()

                h2("STRUCTURED OUTPUT")

                numbered {
                    item("Provide 'summary' of the setup process separately.")
                    item("Provide specific ways to perform linting, compilation and tests in the repository.")
                    item("List all dependencies and tools installed or configured.")
                    item("Report on the status of linting, compilation, and tests.")
                    item("If you encountered any errors, provide message, filepath, line number, and excerpt of the error.")
                    item("If you had to make environment changes, provide details in 'environment changes'.")
                }
            }
        }
    }

    /**
     * A null result from the base execute becomes the fixed failure text, so this method never
     * returns null.
     */
    suspend fun execute(context: String) = execute {
        it.run {
            markdown {
                +"You are setting up in the following context:"
                codeblock(context)
            }
        }
    } ?: "Project setup failed."
}
