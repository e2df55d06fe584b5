/*
 * Answers natural-language questions about a user's project by running a react-style agent over a
 * read-only file system provider. The description tells callers what a query should contain. The
 * tool registry, model size and system prompt configure the inherited MicroReactAgent. execute
 * wraps each query in a fixed instruction message and runs it. The injected find agent and file
 * system provider back the find tool and the read and list tools, so every tool works on the same
 * file tree.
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
 * Agent responsible for retrieving contextual details about user project
 */
internal class ProjectContextMicroAgent<Path>(
    private val find: FindMicroAgent<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor,
    agentLLMProfile: AgentLLMProfile = DefaultWrenchAgentLLMProfile,
) : MicroReactAgent(
    id = "agent-project-context",
    handler = handler,
    executor = executor,
    agentLLMProfile = agentLLMProfile
), ContextMicroAgent {
    /**
     * This id is the one exposed through ContextMicroAgent, and it is separate from the
     * "agent-project-context" id passed to the base class.
     */
    override val contextAgentId = "project_context"

    /**
     * Built once per instance with the markdown DSL. The second bulleted list states what a query
     * handed to execute is expected to outline: what to search for and how results should be
     * structured.
     */
    override val description = markdown {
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
     * The find tool wraps the injected find agent together with fs. FileSystemReadTools then
     * registers its read and list tools on this same builder, all using the same read-only
     * provider.
     */
    override val tools = ToolRegistry {
        tool(FindMicroAgentTool(find, fs))
        FileSystemReadTools.read(this, fs)
        FileSystemReadTools.list(this, fs)
    }

    override val modelSize: LLMSize = LLMSize.Large

    /**
     * The system prompt splits the instructions into workflow, output format and principles
     * sections, separated by newline calls, so the model explores with its tools before answering
     * with paths and code excerpts.
     */
    override val prompt = prompt("code-engine-context-agent") {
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
     * The query is placed in a blockquote to set it apart from the surrounding instructions. The
     * inherited execute hands the lambda an agent and may yield null. In that case the fixed
     * failure text is returned, so callers always get a String and can detect failure only by that
     * text.
     */
    override suspend fun execute(query: String): String {
        return execute { agent ->
            agent.run(markdown {
                +"Your task is to provide specific details for the following query based on repository data."
                newline()
                +"Query:"
                blockquote(query)
                newline()
                +"Remember to focus on providing factual information directly addressing the query, without reworking the query or providing suggestions."
                newline()
            })
        } ?: "Failed to provide details for query"
    }
}
