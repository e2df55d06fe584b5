/*
 * Defines an agent that makes code changes directly in a codebase. It registers file read, write
 * and edit tools, a thinking tool and a nested find agent as its tools, and fixes the model and
 * the history-compression settings. A markdown system prompt lays out assessment, planning, do and
 * review phases. Callers use execute with a query and optional context. It wraps them in a
 * markdown message, runs the inherited agent loop and returns the final message or a fallback
 * string.
 */
package ai.grazie.code.agents.swe.write

import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.agents.micro.tool.ThinkTool
import ai.grazie.code.agents.micro.utils.CODE_AGENT_COMPRESSION
import ai.grazie.code.agents.micro.utils.CODE_AGENT_TOO_BIG
import ai.grazie.code.features.edit.EditFileTool
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.write.FileSystemWriteTools
import ai.grazie.code.files.vfs.VirtualPath
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.jetbrains.code.prompt.llm.LLModel
import ai.grazie.code.prompt.markdown.markdown

/**
 * The same fs provider is handed to the read tools, the write tools, the edit tool and the find
 * tool, so they all work on one file tree. The handler and executor are only forwarded to the base
 * class.
 */
public class WriteAgent(
    find: FindMicroAgent<VirtualPath>,
    fs: FileSystemProvider.ReadWrite<VirtualPath>,
    handler: (EventHandlerConfig.() -> Unit),
    executor: PromptExecutor
) : MicroReactAgent(
    name = "write",
    handler = handler,
    executor = executor
) {
    /**
     * Tools are grouped by role: file system access, thinking, then the nested find agent wrapped
     * as a tool.
     */
    override val tools: ToolRegistry = ToolRegistry {
        // File System
        FileSystemReadTools.all(this, fs)
        FileSystemWriteTools.all(this, fs)
        tool(EditFileTool(fs))

        // Thinking
        tool(ThinkTool)

        // Agents
        tool(FindMicroAgentTool(find, fs))
    }

    /**
     * Overrides the inherited iteration limit with 500 for this agent.
     */
    override val maxAgentIterations: Int = 500

    /**
     * Reuses the shared CODE_AGENT_COMPRESSION and CODE_AGENT_TOO_BIG constants instead of local
     * values, so history handling is configured in those constants.
     */
    override val react: ReActStrategy.Config = ReActStrategy.Config(
        history = ReActStrategy.Config.History(
            compression = CODE_AGENT_COMPRESSION,
            whenTooBig = CODE_AGENT_TOO_BIG,
        ),
    )
    /**
     * A getter rather than a stored value, so every access returns the same fixed model. Switching
     * models means editing only this line.
     */
    override val model: LLModel
        get() = JetBrainsAIModels.Anthropic.sonnet_3_7

    override val prompt: Prompt = prompt("code-engine-write-agent") {
        system {
            markdown {
                +"You are a highly skilled programmer tasked with updating provided code base in line with the provided task."
                h2("PHASED DEVELOPMENT WORKFLOW")
                +"Use ${ThinkTool.name} to document your decisions and results for each phase."
                +"The phases of the development workflow are outlined below:"
                newline()
                numbered {
                    item("ASSESSMENT PHASE") {
                        bulleted {
                            item("Analyze the task description and the definition of done for it.")
                            item("Determine overall state of the project and the main things that affect what needs to be done.")
                            item("Document your summary findings utilizing '${ThinkTool.name}'")
                        }
                    }
                    item("PLANNING PHASE") {
                        bulleted {
                            item("Understand the correct way to implement the changes.")
                            item("Gather the context needed to form an appropriate plan")
                            item("Come up with the plan and document it via '${ThinkTool.name}'")
                        }
                    }
                    item("DO PHASE") {
                        bulleted {
                            item("Follow your plan step-by-step updating the state of the project with write tools.")
                            item("If something fails, step-back to evaluate the changes.")
                        }
                    }
                    item("REVIEW PHASE") {
                        bulleted {
                            item("Revise the changes and initial requirements")
                            item("Ensure that not only code changes has been made, but also that build system, scripts and supporting files were updated.")
                        }
                    }
                }
                br()
                h2("KEY PRINCIPLES")
                bulleted {
                    // This rule and the response-format section together tell the model to edit
                    // files in place and reply only with a summary, not a diff.
                    item("Perform the changes right in the codebase, you MUST NOT generate patch. The result of you work changes RIGHT IN THE CODE.")
                    item("Conclude once all requirements are satisfied.")
                }
                br()
                h2("RESPONSE FORMAT")
                +"Outline what has been done, how and what steps were made"
            }
        }
    }

    /**
     * With context null only the QUERY section is emitted. For example, execute("Add logging",
     * "see Foo.kt") yields a QUERY heading with the query text, then a CONTEXT heading with "see
     * Foo.kt".
     */
    public suspend fun execute(query: String, context: String? = null): String {
        val message = execute {
            it.run {
                markdown {
                    h1("QUERY")
                    +query
                    if (context != null) {
                        h1("CONTEXT")
                        +context
                    }
                }
            }
        }

        // A null result from the run becomes a fixed failure text, so callers always receive a
        // String and can spot failure only by this message.
        return message ?: "Failed to develop code"
    }
}
