package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.MicroAgent
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.grazie.code.agents.micro.profile.DefaultWrenchAgentLLMProfile
import ai.grazie.code.agents.micro.profile.LLMSize
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool.Result
import ai.grazie.code.agents.micro.utils.getToolRegistry
import ai.grazie.code.files.model.search.content.RegexContentSearch
import ai.grazie.code.files.model.search.content.TokensContentSearch
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.grazie.code.files.tool.search.tokens.TokensSearchTool
import ai.grazie.code.files.tool.utils.buildFileEntry
import ai.grazie.code.files.tool.utils.buildFileEntryContent
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.structure.GrazieStandardJsonSchemaGenerator
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.koog.agents.ext.tool.file.ListDirectoryTool
import ai.koog.agents.ext.tool.file.ReadFileTool
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.params.LLMParams
import ai.koog.prompt.structure.json.JsonStructure
import ai.koog.rag.base.files.DocumentProvider
import ai.koog.rag.base.files.FileMetadata
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.model.buildFileSystemEntry
import ai.koog.rag.base.files.model.buildFolderEntry
import ai.koog.rag.base.files.readText
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Micro-agent dedicated to finding files and folders related to the user query.
 *
 * Describing agent briefly, this agent is built around LLM, executing [PromptExecutor] with prompt specialised for searching.
 * The important part here is [tools] registry, which is built around different existing tools, like [GlobSearchTool],
 * [RegexSearchTool] and [TokensSearchTool], thus making agent truly powerful.
 * As the result of calling agent, during its execution, possibly many tools will be invoked, thus making many calls to LLM,
 * until the result is satisfying. As the result, [execute] function will return the result, tailored to the user's request.
 */
public class FindMicroAgent<Path>(
    private val root: Path,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    tokenSearch: TokensContentSearch<Path>,
    regexSearch: RegexContentSearch<Path>,
    structure: StructureSearchProvider<Path>,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor,
    agentLLMProfile: AgentLLMProfile = DefaultWrenchAgentLLMProfile,
    customTools: List<Tool<*, *>> = emptyList(),
) : MicroReactAgent(
    id = "find",
    handler = handler,
    executor = executor,
    agentLLMProfile = agentLLMProfile,
) {
    /**
     * The Small size picks the model from agentLLMProfile for both the agent and the prefill step.
     */
    public override val modelSize: LLMSize
        get() = LLMSize.Small

    /**
     * Every tool shares the same read-only file system, so paths they report can be resolved again
     * in toResult.
     */
    private val glob = GlobSearchTool(structure, fs)
    private val regex = RegexSearchTool(regexSearch, fs)
    private val tokens = TokensSearchTool(tokenSearch, structure, fs)
    private val list = ListDirectoryTool(fs)
    private val read = ReadFileTool(fs)

    /**
     * The built-in list, read, glob, regex and token tools are combined with any caller-supplied
     * customTools into one registry.
     */
    public override val tools: ToolRegistry = getToolRegistry(listOf(list, read, glob, regex, tokens), customTools)

    /**
     * The prefill step calls the executor with the same model that modelSize selects from the
     * profile, along with the registered tools.
     */
    override val react: ReActStrategy.Config = ReActStrategy.Config(
        prefill = ReActStrategy.Config.Prefill({ prompt, tools, _ ->
            executor.execute(prompt, agentLLMProfile.model(modelSize), tools)
        })
    )

    /**
     * Passing the schema in LLMParams asks the model to answer in the AgentInternalResult shape,
     * which the agent above parses.
     */
    public override val prompt: Prompt = prompt("code-engine-find-agent", LLMParams(schema = AgentInternalResult.data.schema)) {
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
     * Declared after tools, react and prompt, since property initializers run in declaration order
     * and those are already set when this instance is handed over here.
     */
    private val agent = MicroAgent.Structured(this, executor, AgentInternalResult.data, agentLLMProfile)

    /**
     * Attempts to find the most relevant result for the user's query.
     * If the agent produces no result, `null` will be returned.
     */
    public suspend fun execute(query: String, path: Path): Result? {
        // Building request to the model
        val request = Request(query, fs.toAbsolutePathString(path))

        logger.info { "Executing $id micro-agent with args: $request" }
        // agent.send may return null, and then execute returns null without calling toResult.
        val agentResult = agent.send { +request.toText() }
        logger.info { "Executed $id micro-agent with result: $agentResult" }

        // Making sense of the result
        val transformed = agentResult?.toResult(fs)

        logger.info { "Executed $id micro-agent with transformed result: $transformed" }

        return transformed
    }

    /**
     * @property matches A non-empty list of each relevant result.
     * @property summary A user-facing, concise explanation of results (or lack thereof). State what was found;
     *   highlight any search ambiguities or edge cases that affected the outcome.
     */
    @Serializable
    @SerialName("AgentResult")
    @LLMDescription(
        "\n        " +
                "Contains the summary and all match results for a search query.\n        " +
                "Use this when presenting search results from codebase queries to users.\n        " +
                "Do NOT include results unrelated to the query. If no matches are found, explain that fact in the summary. \n        "
    )
    private data class AgentInternalResult(
        @property:LLMDescription(
            "\n            " +
                    "A user-facing, concise explanation of results (or lack thereof).\n            " +
                    "State what was found, highlight any search ambiguities or edge cases that affected the outcome.\n            "
        )
        val summary: String,
        @property:LLMDescription(
            "\n            " +
                    "A non-empty list of each relevant file or folder found.\n            " +
                    "Omit redundant or irrelevant matches.\n            "
        )
        val matches: List<Match> = emptyList()
    ) {
        companion object {
            /**
             * The same structure supplies the schema in the prompt's LLMParams and the parser for
             * the agent's reply, so both always describe AgentInternalResult.
             */
            val data = JsonStructure.create(
                "find-agent-result",
                serializer(),
                Json(JsonStructure.defaultJson) { classDiscriminator = "kind" },
                GrazieStandardJsonSchemaGenerator
            )
        }

        /**
         * Paths the model returns that do not exist on the file system are dropped with a warning
         * instead of failing the whole result. Full matches come first and partial ones after, so
         * the model's own ordering between the two kinds is not kept.
         */
        suspend fun <Path> toResult(fs: FileSystemProvider.ReadOnly<Path>): Result {
            val full = matches.filterIsInstance<Match.Full>().mapNotNull { match ->
                val resolved = fs.fromAbsolutePathString(match.path)
                val metadata = fs.metadata(resolved)
                logger.info { "Found full match for ${match.path}, it's metadata: $metadata" }
                if (metadata == null) {
                    logger.warn { "The provided full match for ${match.path} is invalid, the path does not exist." }
                    null
                } else {
                    // A full match carries the entry built from path and metadata alone; no line
                    // ranges are taken from it.
                    Result.Match(
                        fs.buildFileSystemEntry(resolved, metadata),
                        match.reason
                    )
                }
            }

            val partial = matches.filterIsInstance<Match.Partial>().mapNotNull { match ->
                val resolved = fs.fromAbsolutePathString(match.path)
                val metadata = fs.metadata(resolved)
                logger.info { "Found partial match for ${match.path}, it's metadata: $metadata" }
                if (metadata == null) {
                    logger.warn { "The provided partial match for ${match.path} is invalid, the path does not exist." }
                    null
                } else {
                    val entry = when (metadata.type) {
                        // A directory has no lines, so any snippets given for a partial match on a
                        // folder are ignored.
                        FileMetadata.FileType.Directory -> buildFolderEntry(fs, resolved, metadata, null)
                        FileMetadata.FileType.File -> {
                            // The whole file is read so that only the requested line ranges can be
                            // cut out of it.
                            val text = fs.readText(resolved)
                            val snippets = text.buildFileEntryContent(match.snippets.map { it.toRange() })
                            buildFileEntry(fs, resolved, snippets, metadata)
                        }
                    }
                    Result.Match(
                        entry,
                        match.reason
                    )
                }
            }

            return Result(summary, full + partial)
        }

        @Serializable
        @SerialName("Match")
        @LLMDescription(
            "\n            " +
                    "One match located by the agent. Only include if directly related to the user's query.\n            " +
                    "If the match was borderline or inferred, explicitly state that in 'reason'.'\n            "
        )
        sealed interface Match {
            /**
             * An absolute file or folder path to one of the results.
             */
            @property:LLMDescription(
                "\n                " +
                        "The full, absolute path to the result.\n                " +
                        "Must always be a valid file or folder path.\n                "
            )
            val path: String

            /**
             * A detailed explanation, in full sentences, of why this result was selected for the user's query.
             * Address ambiguous cases or partial matches, and clarify if there is any uncertainty.
             */
            @property:LLMDescription(
                "\n                " +
                        "A detailed explanation, in full sentences, of why this result was selected for the user's query." +
                        "\n                " +
                        "Address ambiguous cases or partial matches, and clarify if there is any uncertainty.\n                "
            )
            val reason: String

            /**
             * Represents a full, relevant file or folder.
             *
             * @property path An absolute path to the match (replacing [path]).
             * @property reason A reason for the match (replacing [reason]).
             */
            @Serializable
            @SerialName("FullMatch")
            @LLMDescription("The match that is as a whole relevant to user's query")
            data class Full(
                override val path: String,
                override val reason: String
            ) : Match

            /**
             * Represents a partially relevant file, where only some lines match the query.
             *
             * @property path An absolute path to the match (replacing [path]).
             * @property reason A reason for the match (replacing [reason]).
             * @property snippets Specific line ranges of the match.
             */
            @Serializable
            @SerialName("PartialMatch")
            @LLMDescription("The match in which only parts of the file are related to the user's query")
            data class Partial(
                override val path: String,
                override val reason: String,
                @property:LLMDescription("A list of line ranges from the file that match the query.")
                val snippets: List<LineRange>
            ) : Match

            /**
             * Represents a range of lines within a file.
             *
             * @property start_line Start line of the range, 0-indexed.
             * @property end_line_exclusive End line of the range, 0-indexed, exclusive.
             */
            @Serializable
            @SerialName("LineRange")
            @LLMDescription("A range of lines in a file that match query or its part.")
            data class LineRange(
                @property:LLMDescription("Start line of the snippet in the file (0-indexed)")
                val start_line: Int,
                @property:LLMDescription("End line of the snippet in the file (0-indexed), exclusive")
                val end_line_exclusive: Int
            ) {
                /**
                 * Both ends sit at column 0, so the end position is the start of the first
                 * excluded line. For example, start_line 3 and end_line_exclusive 5 cover lines 3
                 * and 4.
                 */
                fun toRange(): DocumentProvider.DocumentRange = DocumentProvider.DocumentRange(
                    DocumentProvider.Position(start_line, 0),
                    DocumentProvider.Position(end_line_exclusive, 0),
                )
            }
        }
    }

    /**
     * A request for a find tool to agent.
     * @property query A query for a find tool. Used as a direction for a micro-agent.
     * @property path An absolute path to a folder where search starts from.
     */
    private data class Request(
        public val query: String,
        public val path: String,
    ) {
        /**
         * The path line comes first and the query second, the layout fromText expects. A path
         * containing a newline would not read back correctly.
         */
        public fun toText(): String = "Path: $path\nQuery: $query"

        public companion object {
            public fun fromText(text: String): Request {
                // Splits only on the first newline, so a query that spans several lines stays
                // whole in the second part. Each part keeps what follows its first ": ", so a
                // query that itself contains ": " survives, and a part with no ": " is kept as is.
                // Text with no newline throws on list[1].
                val list = text.split("\n", limit = 2).map { it.substringAfter(": ") }
                val path = list[0]
                val query = list[1]
                return Request(query, path)
            }
        }
    }

    public companion object {
        private val logger = KotlinLogging.logger { }
    }
}
