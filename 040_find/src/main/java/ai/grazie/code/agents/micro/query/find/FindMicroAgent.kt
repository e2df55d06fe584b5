/*
 * Answers a natural-language find query over a file system by running a ReAct micro-agent and
 * turning its structured JSON answer into file system entries. execute first lists the starting
 * folder two levels deep. It then hands that listing, the query and the starting path to the
 * agent, and converts whatever the agent returns through AgentInternalResult.toResult. The agent's
 * prompt and its reply decoder are both bound to the one JSON schema derived from
 * AgentInternalResult, so the model's answer decodes straight into that class.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.agents.core.tools.fail
import ai.grazie.code.agents.micro.MicroAgent
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.countRecursivelyFiles
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.prompt.structure.StructuredData
import ai.grazie.code.prompt.structure.json.JsonSchemaGenerator
import ai.grazie.code.prompt.structure.json.JsonStructuredData
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.params.LLMParams
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * MicroAgent that finds files or directories within the file system for a user query.
 *
 * It uses the content, structure and file system providers as tools of a ReAct micro-agent
 * whose structured answer is turned into file system entries.
 *
 * @param Path The concrete type representing filesystem paths.
 */
public class FindMicroAgent<Path : Any>(
    internal val fs: FileSystemProvider.ReadOnly<Path>,
    internal val contentSearchProvider: ContentSearchProvider.Scan<Path>,
    internal val structureSearchProvider: StructureSearchProvider.Filter<Path>,
    val eventHandler: EventHandler,
    val executor: CodePromptExecutor,
) {
    companion object {
        /**
         * Logger shared by all instances; it is used only to record the agent's decoded answer.
         */
        private val logger = LoggerFactory.create(FindMicroAgent::class)
    }

    public suspend fun execute(query: String, path: Path): FindMicroAgentTool.Result? {
        val tool = ListFolderTool(fs)
        // Listing two levels deep gives the agent a first view of the workspace; a null listing
        // stops the search before any model call is made.
        val workspace = tool.list(path, depth = 2) ?: fail("The provided path is empty")

        // The lambda receives the file system, starting path, query and listing root; a null reply
        // from the agent is passed on by execute as a null result.
        val refined = agent.send { RefinedResultsLambda(fs, path, query, workspace.root)(this) }
        logger.info { "Find agent result: $refined" }

        // Paths in the reply are resolved against this same fs, so the model must return absolute
        // strings that this provider can parse.
        return refined?.toResult(fs)
    }

    /**
     * Property initializers run at construction, so this is ready before execute can be called
     * even though it is declared after it; fs and the providers are already set when it is built.
     */
    private val agent = MicroAgent.Structured(
        nested = MicroReactAgent.create(
            id = "code-engine-find-agent",
            prompt = prompt(
                model = JetBrainsAIModels.OpenAI.GPT4_1,
                id = "code-engine-find-agent",
                params = LLMParams(schema = AgentInternalResult.data.schema),
            ) { AgentPromptLambda(this) },
            tools = ToolRegistry {
                // Each tool stage is built from the three providers given to the constructor.
                stage { ToolStageLambda(fs, contentSearchProvider, structureSearchProvider)(this) }
            },
            handler = eventHandler,
            executor = executor
        ),
        executor = executor,
        data = AgentInternalResult.data
    )

    /**
     * The LLMDescription texts on this class and its fields go to the model with the generated
     * schema, so editing them changes what the agent returns.
     */
    @Serializable
    @SerialName("AgentResult")
    @LLMDescription(
        """
        Contains the summary and all match results for a search query.
        Use this when presenting search results from codebase queries to users.
        Do NOT include results unrelated to the query. If no matches are found, explain that fact in the summary. 
        """
    )
    /**
     * Because matches has a default value, a reply that omits the field still decodes, with an
     * empty list.
     */
    internal data class AgentInternalResult(
        @LLMDescription(
            """
             A user-facing, concise explanation of results (or lack thereof).
             State what was found, highlight any search ambiguities or edge cases that affected the outcome.
            """
        )
        val summary: String,
        @LLMDescription(
            """
            A non-empty list of each relevant file or folder found.
            Omit redundant or irrelevant matches.
            """
        )
        val matches: List<Match> = emptyList(),
    ) {
        @Serializable
        @SerialName("Match")
        @LLMDescription(
            """
                One match located by the agent. Only include if directly related to the user's query.
                If the match was borderline or inferred, explicitly state that in 'reason'.'
            """
        )
        data class Match(
            @LLMDescription(
                """
                    The full, absolute path to the result.
                    Must always be a valid file or folder path as recognized by the current FileSystemProvider.
                """
            )
            val path: String,
            @LLMDescription(
                """
                    A detailed explanation, in full sentences, of why this result was selected for the user's query.
                    Address ambiguous cases or partial matches, and clarify if there is any uncertainty.
                """
            )
            val reason: String,
        )

        // Matches are converted in order; the original path string is kept as the entry name,
        // while the parsed Path is used for metadata, size and counting.
        public suspend fun <Path : Any> toResult(fs: FileSystemProvider.ReadOnly<Path>): FindMicroAgentTool.Result = FindMicroAgentTool.Result(
            summary = summary,
            matches = matches.map {
                val path = fs.fromAbsoluteString((it.path))
                /**
                 * A path that yields no metadata reaches this fail, which ends the whole
                 * conversion instead of dropping only that match.
                 */
                val metadata = fs.metadata(path) ?: fail("Invalid path -- cannot retrieve metadata: $path")

                FindMicroAgentTool.Result.Match(
                    entry = when (metadata.type) {
                        // Folders are returned with no child entries; total is filled from
                        // countRecursivelyFiles on the parsed path.
                        FileMetadata.FileType.Directory -> FileSystemEntry.Folder(it.path, entries = emptyList(), hidden = metadata.hidden, total = fs.countRecursivelyFiles(path))
                        // Files carry Content.None, so no file text is read here; only metadata
                        // and size are filled in.
                        FileMetadata.FileType.File -> FileSystemEntry.File(
                            it.path,
                            content = FileSystemEntry.File.Content.None,
                            metadata = metadata,
                            size = fs.size(path)
                        )
                    },
                    reason = it.reason
                )
            }
        )

        companion object {
            // Built once and shared by the prompt params and MicroAgent.Structured, so the schema
            // the model sees and the one used to decode its reply stay identical.
            val data: StructuredData<AgentInternalResult> = JsonStructuredData.createJsonStructure<AgentInternalResult>(
                id = "find-agent-result",
                schemaFormat = JsonSchemaGenerator.SchemaFormat.Simple,
                schemaType = JsonStructuredData.JsonSchemaType.SIMPLE,
            )
        }
    }
}
