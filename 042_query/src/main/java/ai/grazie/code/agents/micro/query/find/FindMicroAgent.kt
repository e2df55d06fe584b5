/*
 * Runs a code-search agent in which a language model answers a query about a path by calling
 * read-only file tools, then returns a structured answer. FindMicroAgent wires glob, regex, token,
 * folder-listing and file-reading tools over one file system into a registry. It also attaches a
 * JSON schema built from AgentInternalResult to a fixed system prompt. The agent property is
 * declared after tools, react and prompt, so those are already initialised when this is passed to
 * MicroAgent.Structured. execute sends the query and absolute path, then converts the parsed reply
 * into FindMicroAgentTool.Result by resolving every reported path through the same file system.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.MicroAgent
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.isFile
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.files.model.text
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.files.tool.read.ReadFilesTool
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.grazie.code.files.tool.search.tokens.TokensSearchTool
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.agents.core.tools.fail
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.jetbrains.code.prompt.llm.LLModel
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.params.LLMParams
import ai.grazie.code.prompt.structure.StructuredData
import ai.grazie.code.prompt.structure.json.JsonSchemaGenerator
import ai.grazie.code.prompt.structure.json.JsonStructuredData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * content and structure are not stored; they only feed the search tools below, while fs is kept
 * because execute and toResult need it to convert paths.
 */
internal class FindMicroAgent<Path>(
    private val root: Path,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    content: ContentSearchProvider.Scan<Path>,
    structure: StructureSearchProvider.Filter<Path>,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor,
) : MicroReactAgent(name = "find", define = handler, executor = executor) {
    companion object {
        private val logger: MPPLogger = LoggerFactory.create(FindMicroAgent::class)
    }

    /**
     * All five tools share the same fs. The token search is the only one that needs both the
     * content and the structure provider.
     */
    private val glob = GlobSearchTool(structure, fs)
    private val regex = RegexSearchTool(content, fs)
    private val tokens = TokensSearchTool(content, structure, fs)
    private val list = ListFolderTool(fs)
    private val read = ReadFilesTool(fs)

    /**
     * The registry is the full set of actions the model may call, and every one of them only
     * reads.
     */
    override val tools = ToolRegistry {
        tool(list)
        tool(read)
        tool(glob)
        tool(regex)
        tool(tokens)
    }

    /**
     * The ReAct prefill is produced by the executor for this specific agent instance.
     */
    override val react = ReActStrategy.Config(prefill = ReActStrategy.Config.Prefill(executor.reactPrefill(this)))

    /**
     * The schema of AgentInternalResult goes into the request parameters, so the prompt and the
     * reply parser described by the same data object stay in step.
     */
    override val prompt = prompt(
        "code-engine-find-agent",
        LLMParams(schema = AgentInternalResult.data.schema)
    ) {
        // Each unary plus adds one line of markdown, and newline() separates the instruction
        // paragraphs.
        system {
            markdown {
                +"You are an AI assistant specializing in code search."
                +"Your task is to analyze the user's query and provide clear and specific result."
                newline()
                +"Break down the query, identify what exactly needs to be found, and note any ambiguities or alternative interpretations."
                +"If the query is ambiguous or could be improved, rephrase it for clarity and effectiveness."
                newline()
                +"Prioritize accuracy and relevance in your search results."
                bulleted {
                    item("For each result, provide a clear and concise explanation of why it was selected.")
                    item("The explanation should state the specific criteria that led to its selection.")
                    item("If the match is partial or inferred, clearly state the limitations and potential inaccuracies.")
                    item("Ensure to include only relevant snippets in the results")
                }
                newline()
                +"Ensure to utilize maximum amount of parallelization during the tool calling."
            }
        }
    }

    /**
     * Replies are parsed through AgentInternalResult.data, so send yields an AgentInternalResult
     * or null.
     */
    private val agent =
        MicroAgent.Structured(this, executor, AgentInternalResult.data)

    /**
     * The model is fixed here and does not depend on the executor passed in.
     */
    override val model: LLModel
        get() = JetBrainsAIModels.OpenAI.GPT4o

    /**
     * Returns null when the agent yields no parsed result. Conversion can still abort through fail
     * if the model reports a path the file system cannot resolve.
     */
    suspend fun execute(query: String, path: Path): FindMicroAgentTool.Result? {
        // For example, the query "where is login handled" on a path resolving to /repo/src is sent
        // as "Path: /repo/src" followed by a newline and "Query: where is login handled".
        val result = agent.send { +Request(query, fs.toAbsolutePathString(path)).toText() }
        logger.info { "Got following refined results $result" }
        return result?.toResult(fs)
    }

    private data class Request(val query: String, val path: String) {
        fun toText() = "Path: $path\nQuery: $query"
        companion object {
            /**
             * Splits only at the first newline, so a multi-line query stays whole in the second
             * part. substringAfter cuts at the first ": ", so "Query: a: b" gives "a: b". The
             * input must have the two-line form toText produces.
             */
            fun fromText(text: String) = text.split("\n", limit = 2).map { it.substringAfter(": ") }.let { Request(query = it[1], path = it[0]) }
        }
    }

    @Serializable
    @SerialName("AgentResult")
    @LLMDescription(
        description = """
        Contains the summary and all match results for a search query.
        Use this when presenting search results from codebase queries to users.
        Do NOT include results unrelated to the query. If no matches are found, explain that fact in the summary. 
        """
    )
    /**
     * With kotlinx.serialization, a reply that omits matches decodes to an empty list, and
     * toResult then returns only the summary.
     */
    private data class AgentInternalResult(
        @property:LLMDescription(
            description = """
            A user-facing, concise explanation of results (or lack thereof).
            State what was found, highlight any search ambiguities or edge cases that affected the outcome.
            """
        )
        val summary: String,
        @property:LLMDescription(
            """
            A non-empty list of each relevant file or folder found.
            Omit redundant or irrelevant matches.
            """
        )
        val matches: List<Match> = listOf(),
    ) {
        companion object {
            /**
             * This one object provides both the schema placed in the prompt and the decoder used
             * for the model's reply.
             */
            val data: StructuredData<AgentInternalResult> = JsonStructuredData.createJsonStructure<AgentInternalResult>(
                id = "find-agent-result",
                schemaFormat = JsonSchemaGenerator.SchemaFormat.Simple,
                schemaType = JsonStructuredData.JsonSchemaType.SIMPLE,
            )
        }

        @Serializable
        @SerialName("Match")
        @LLMDescription(
            description = """
            One match located by the agent. Only include if directly related to the user's query.
            If the match was borderline or inferred, explicitly state that in 'reason'.'
            """
        )
        /**
         * The SerialName values FullMatch and PartialMatch are the discriminators that tell the
         * decoder which subtype a JSON match is.
         */
        sealed interface Match {
            @property:LLMDescription(
                description = """
                The full, absolute path to the result.
                Must always be a valid file or folder path.
                """
            )
            val path: String

            @property:LLMDescription(
                description = """
                A detailed explanation, in full sentences, of why this result was selected for the user's query.
                Address ambiguous cases or partial matches, and clarify if there is any uncertainty.
                """
            )
            val reason: String

            @Serializable
            @SerialName("FullMatch")
            @LLMDescription(
                description = """The match that is as a whole relevant to user's query"""
            )
            data class Full(
                override val path: String,
                override val reason: String,
            ) : Match

            @Serializable
            @SerialName("PartialMatch")
            @LLMDescription(
                description = """The match in which only parts of the file are related to the user's query"""
            )
            /**
             * snippets only have an effect when the path is a file, because toResult ignores them
             * for folders.
             */
            data class Partial(
                override val path: String,
                override val reason: String,
                @property:LLMDescription("A list of line ranges from the file that match the query.")
                val snippets: List<LineRange>,
            ) : Match

            @Serializable
            @SerialName("LineRange")
            @LLMDescription(
                description = """A range of lines in a file that match query or its part."""
            )
            data class LineRange(
                @property:LLMDescription("Start line of the snippet in the file (0-indexed)")
                val start_line: Int,

                @property:LLMDescription("End line of the snippet in the file (0-indexed), exclusive")
                val end_line_exclusive: Int,
            ) {
                fun toRange() = DocumentProvider.DocumentRange(
                    start = DocumentProvider.Position(start_line, 0),
                    end = DocumentProvider.Position(end_line_exclusive, 0),
                )
            }
        }

        // Full matches come first, followed by partial matches
        suspend fun <Path> toResult(fs: FileSystemProvider.ReadOnly<Path>): FindMicroAgentTool.Result {
            // Data-class destructuring takes path and reason in declaration order. The first path
            // that cannot become an entry aborts the whole conversion.
            val full = matches.filterIsInstance<Match.Full>().map { (rawPath, reason) ->
                val entry = FileSystemEntry.of(fs.fromAbsoluteString(rawPath), fs) ?: fail("The provided path is invalid")
                FindMicroAgentTool.Result.Match(entry = entry, reason = reason)
            }
            val partial = matches.filterIsInstance<Match.Partial>().map { (rawPath, reason, ranges) ->
                val path = fs.fromAbsoluteString(rawPath) ?: fail("The provided path is invalid")
                val entry = if (fs.isFile(path)) {
                    // The whole file text is read and paired with the model's ranges, which turns
                    // the line numbers into snippets of real content.
                    FileSystemEntry.File.of(path, FileSystemEntry.File.Content.of(fs.text(path), ranges.map { it.toRange() }), fs)
                        ?: fail("The provided path is invalid")
                } else {
                    // A folder has no lines, so any snippets the model gave for it are dropped and
                    // an empty child list is used.
                    FileSystemEntry.Folder.of(path, listOf(), fs) ?: fail("The provided path is invalid")
                }
                FindMicroAgentTool.Result.Match(entry = entry, reason = reason)
            }
            // The summary is passed through unchanged, and within each group the matches keep the
            // order the model gave them.
            return FindMicroAgentTool.Result(
                summary = this.summary,
                matches = full + partial
            )
        }
    }
}
