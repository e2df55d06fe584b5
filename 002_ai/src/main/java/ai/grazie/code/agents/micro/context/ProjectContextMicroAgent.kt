/*
 * Builds a ReAct micro-agent that answers natural-language questions about a project. It reads
 * files, lists directories and hands searches to a FindMicroAgent, all through one read-only file
 * system provider. The description and contextAgentId are what the ContextMicroAgent interface
 * exposes, so ContextMicroAgentTool names it agent_project_context. The system prompt fixes a
 * workflow, an output format and principles. execute runs the agent on the query and returns a
 * fixed message when that run gives null.
 */
package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.grazie.code.agents.micro.profile.DefaultWrenchAgentLLMProfile
import ai.grazie.code.agents.micro.profile.LLMSize
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.prompt.markdown.markdown
import ai.koog.rag.base.files.FileSystemProvider

/**
 * Path is the provider's own path type. The same fs instance backs the find tool and the read and
 * list tools, so every tool resolves paths the same way. The LLM profile defaults to
 * DefaultWrenchAgentLLMProfile but can be replaced per instance.
 */
class ProjectContextMicroAgent<Path>(
    private val find: FindMicroAgent<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor,
    agentLLMProfile: AgentLLMProfile = DefaultWrenchAgentLLMProfile
) : MicroReactAgent(
    "agent-project-context",
    handler,
    executor,
    agentLLMProfile
), ContextMicroAgent {

    /**
     * ContextMicroAgentTool builds its tool name from this value, giving agent_project_context, so
     * changing it renames the tool that other agents call.
     */
    override val contextAgentId: String = "project_context"

    /**
     * Other agents read this text when they choose the tool. It asks for queries in natural
     * language that name the search targets and the expected result shape, which matches the query
     * rules in ContextMicroAgentTool.Args.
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

    /**
     * Registers exactly three tools: the find micro-agent wrapped as a tool, then file read and
     * directory listing from FileSystemReadTools, each bound to fs.
     */
    override val tools: ToolRegistry = ToolRegistry {
        tool(FindMicroAgentTool(find, fs))
        with(FileSystemReadTools) {
            read(fs)
            list(fs)
        }
    }

    /**
     * The getter always returns Large, so the size never varies between instances or calls.
     */
    override val modelSize: LLMSize
        get() = LLMSize.Large

    /**
     * The system message is rendered as markdown: an intro line, then three h2 sections, each a
     * bulleted list closed by newline() to keep the sections apart.
     */
    override val prompt: Prompt = prompt("code-engine-context-agent") {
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

    // Runs the agent on the query and falls back to a fixed message when it yields no result
    override suspend fun execute(query: String): String =
        execute { run(query) } ?: "Failed to provide details for query"
}
