/*
 * Defines an agent that carries out code-change tasks through a ReAct loop over a read-write file
 * system. Its tool registry gives the model file reading, writing and editing, a think tool and a
 * nested find agent, all bound to the same fs provider. As a result, files that are located, read
 * and changed all belong to one file tree. The system prompt steers the model through assessment,
 * planning, doing and review phases. execute wraps a query and optional context into a markdown
 * message before handing it to the inherited execute.
 */
package ai.grazie.code.agents.swe.write

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.agents.micro.tool.ThinkTool
import ai.grazie.code.agents.micro.utils.CODE_AGENT_COMPRESSION
import ai.grazie.code.agents.micro.utils.CODE_AGENT_TOO_BIG
import ai.grazie.code.features.rewrite.EditFileTool
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.write.FileSystemWriteTools
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * find and fs are held for the tool registry; handler and executor go to the base class under the
 * name "write", and executor is also handed to EditFileTool.
 */
class WriteAgent(
    private val find: FindMicroAgent<VirtualPath>,
    private val fs: FileSystemProvider.ReadWrite<VirtualPath>,
    handler: EventHandler,
    executor: CodePromptExecutor
) : MicroReactAgent("write", handler, executor) {

    /**
     * Every file tool and the find tool receive the same fs instance, so a path returned by find
     * can be read or edited directly.
     */
    override val tools = ToolRegistry {
        stage {
            with(FileSystemReadTools) { all(fs) }
            with(FileSystemWriteTools) { all(fs) }

            // EditFileTool is the only tool constructed with the executor; its second argument is
            // passed as false.
            tool(EditFileTool(executor, false, fs))
            tool(ThinkTool)

            tool(FindMicroAgentTool(find, fs))
        }
    }

    /**
     * Caps the ReAct loop at 500 iterations, so a task that never concludes still ends.
     */
    override val maxAgentIterations: Int = 500

    /**
     * The history settings come from shared micro-agent constants, CODE_AGENT_COMPRESSION and
     * CODE_AGENT_TOO_BIG, so this agent follows the same history-size limits as other code agents
     * that use them.
     */
    override val react = ReActStrategy.Config(
        ReActStrategy.Config.History(
            CODE_AGENT_COMPRESSION,
            CODE_AGENT_TOO_BIG
        )
    )

    /**
     * The prompt names a fixed Anthropic model and an identifier string. Interpolating
     * ThinkTool.name into the instructions keeps them matching the registered tool's actual name.
     */
    override val prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_3_7, "code-engine-write-agent") {
        system {
            markdown {
                +"""
                    You are a highly skilled programmer tasked with updating provided code base in line with the provided task.
                    """.trimIndent()

                h2("PHASED DEVELOPMENT WORKFLOW")

                +"""Use ${ThinkTool.name} to document your decisions and results for each phase."""
                +"""The phases of the development workflow are outlined below:"""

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
                    // Forbids patch output because the write tools above apply the changes to fs
                    // directly.
                    item("Perform the changes right in the codebase, you MUST NOT generate patch. The result of you work changes RIGHT IN THE CODE.")
                    item("Conclude once all requirements are satisfied.")
                }

                br()
                h2("RESPONSE FORMAT")
                +"""Outline what has been done, how and what steps were made"""
            }
        }
    }

    /**
     * When context is null, the CONTEXT heading is left out entirely, so the message holds only
     * the QUERY section. If the inherited execute yields null, the elvis operator substitutes
     * "Failed to develop code", so callers always receive a non-null string.
     */
    suspend fun execute(query: String, context: String? = null): String {
        return execute {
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
        } ?: "Failed to develop code"
    }
}
