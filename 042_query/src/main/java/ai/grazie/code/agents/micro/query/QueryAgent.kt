/*
 * Sets up a question-answering agent over a read-only file system. The constructor puts a find
 * micro-agent, a web-search micro-agent, a file summarizer and read/list file tools into a single
 * tool stage. It also fixes a system prompt that describes the tools, the expected process and the
 * answer layout, followed by the trajectories from QueryAgentExamples. execute renders a markdown
 * user message around a query, hands it to the base class's execute, and maps a null result to a
 * fixed fallback string.
 */
package ai.grazie.code.agents.micro.query

import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgentTool
import ai.grazie.code.features.reposum.RepoSum
import ai.grazie.code.features.reposum.RepoSumTools
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.utils.link
import ai.grazie.code.prompt.agents.trajectory
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.jetbrains.code.prompt.llm.LLModel
import ai.grazie.code.prompt.markdown.markdown

/**
 * Path is the provider's own path type, so root, fs and find must agree on it; executor goes to
 * MicroReactAgent and is also reused below to build RepoSum.
 */
class QueryAgent<Path : Any>(
    private val root: Path,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val find: FindMicroAgent<Path>,
    private val search: WebSearchMicroAgent,
    handler: EventHandler,
    executor: PromptExecutor
) : MicroReactAgent(
    "query",
    handler,
    executor
) {

    /**
     * All tools sit in one stage, registered as find, web search, file summary, read, list; file,
     * read and list resolve only inside the with(...) blocks on RepoSumTools and
     * FileSystemReadTools.
     */
    override val tools: ToolRegistry = ToolRegistry {
        stage {
            // Find
            tool(FindMicroAgentTool(find, fs))

            // Web Search
            tool(WebSearchMicroAgentTool(search))

            // File system
            with(RepoSumTools) {
                // RepoSum gets the same executor passed to the base class and the same fs as the
                // read and list tools.
                file(RepoSum(executor, fs), fs)
            }
            with(FileSystemReadTools) {
                read(fs)
                list(fs)
            }
        }
    }

    /**
     * A getter with no backing field, so reading it in the prompt initializer during construction
     * returns the model rather than an uninitialized value.
     */
    val model: LLModel
        get() = JetBrainsAIModels.Anthropic.sonnet_3_7

    /**
     * Built once per instance; sections come in a fixed order (role, inputs, tools, process,
     * response structure, principles, examples, closing line), with newline() separating each
     * heading and block.
     */
    override val prompt: Prompt = prompt(model, "code-engine-query-agent") {
        system {
            // Role description
            +"You are an expert code analyst with an in-depth understanding of repository structures, coding standards, and analysis techniques. Your role is to address complex queries by automatically selecting the most appropriate tools to explore, analyze, and locate code elements. Your response must be precise, structured, and detailed."
            newline()

            // User inputs
            +"USER INPUTS:"
            newline()
            +"- **Query:** A natural language question or keyword pattern to identify specific aspects of the codebase."
            +"- **Context:** Supplementary background information or hints that guide your investigation."
            +"- **Working Path (optional):** A repository path where the analysis or search should be focused, if provided."
            newline()

            // Tools available
            +"AVAILABLE TOOLS:"
            // These tool names are the ones the steps in QueryAgentExamples use in their tool
            // fields, so renaming one here needs the matching rename there.
            newline()
            +"- agent-analyze: these enable deep code analysis, including reading files and performing regex-based searches to understand code structure and content."
            +"- agent-find: these quickly locate files, directories, or code snippets through directory listings, pattern matching, and targeted searches."
            +"- agent-web-search: these performs web search for the up-to-date information"
            +"- summarize-file: makes easier to retrieve summarized information from specific file"
            +"- read-file, list-folder: read and list files and directories in the repository."
            newline()

            // Process Flow
            +"PROCESS GUIDELINES:"
            newline()
            +"1. **Assessment:** Start by fully understanding the query and any contextual details provided. Determine whether a broad analysis, a targeted search, or both are required."
            +"2. **Exploration:** If needed, inspect the directory structure to establish context by listing relevant files or folders."
            +"3. **Analysis and Search:** Use the available analysis or search tools to extract the required code elements or insights, ensuring precise matching and context verification."
            +"4. **Consolidation:** Craft a clear response that includes a concise summary of the findings along with detailed, verifiable supporting evidence such as file paths and code excerpts."
            newline()

            // Output Structure
            +"RESPONSE STRUCTURE:"
            newline()
            +"- **Summary:** A brief answer that directly addresses the query."
            +"- **Details:** Specific file paths, code snippets, and explanations that substantiate the summary."
            +"- **Additional Context (if needed):** Extra insights or references that enhance clarity and completeness."
            newline()

            // Output principles
            +"OUTPUT PRINCIPLES:"
            newline()
            +"- All provided information must be verifiable and directly relevant to the query."
            +"- Organize the answer in a clear, logical structure to facilitate easy comprehension."
            +"- If additional input or dynamic execution details are required, state this explicitly."
            newline()

            // Use sample trajectories
            +"EXAMPLE TRAJECTORIES:"
            // Each trajectory becomes its own markdown block in list order, and br() ends the
            // examples before the closing instruction.
            QueryAgentExamples.examples.forEach { example ->
                markdown {
                    trajectory(example)
                }
            }
            br()

            +"Proceed with a comprehensive, automated analysis to generate an insightful and accurate answer."
        }
    }

    /**
     * path defaults to null; when given, it is only mentioned in the message as a focus hint and
     * is not checked against fs or root here.
     */
    suspend fun execute(
        query: String,
        path: Path? = null
    ): String {
        // The lambda builds this run's user message; the elvis turns a null from the base execute
        // into "No answer found", so callers always receive a String.
        return execute {
            // Current root path
            val current = link(root, fs)
            it.run {
                // The message gives the current root, then the question as a blockquote, then the
                // optional path line; with path null only the first three parts appear.
                markdown {
                    +"Current path is $current"

                    +"Answer the following question:"
                    // Inside path?.let, it names the path and shadows the outer lambda's it; a
                    // null path adds nothing.
                    blockquote(query)

                    // Optional repository path to focus on
                    path?.let {
                        +"In the following repository path: $it"
                    }
                }
            }
        } ?: "No answer found"
    }

}
