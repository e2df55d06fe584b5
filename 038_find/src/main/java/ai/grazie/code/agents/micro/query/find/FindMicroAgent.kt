/*
 * Answers a plain-language find query over a workspace by running three model stages in turn: a
 * planning call, a tool-using search loop, and a structured refinement call. Each stage's user
 * message repeats the query, the path and a two-level workspace listing. Each later stage also
 * gets the text output of the stages before it. If planning, searching or refinement yields null,
 * execute returns null and no later stage runs. The same read-only file system provider lists the
 * workspace and resolves the paths in the final matches.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.agents.core.tools.fail
import ai.grazie.code.agents.micro.MicroAgent
import ai.grazie.code.agents.micro.base.MicroCallAgent
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.prompt.structure.StructuredData
import ai.grazie.code.prompt.structure.json.JsonStructuredData
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.params.LLMParams
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The whole instance is handed to SearchToolRegistry, which builds the search stage's tools, so
 * the three providers stay visible within the module.
 */
internal class FindMicroAgent<Path>(
    internal val fs: FileSystemProvider.ReadOnly<Path>,
    internal val content: ContentSearchProvider.Scan<Path>,
    internal val structure: StructureSearchProvider.Filter<Path>,
    val handler: EventHandler,
    val executor: CodePromptExecutor
) {
    companion object {
        private val logger: MPPLogger = LoggerFactory.create(FindMicroAgent::class)
    }

    /**
     * Planning runs on the pro2_5 model, while the search and refine stages run on flash2_0.
     */
    private val prepare = MicroCallAgent(
        "code-engine-find-agent-prepare",
        prompt(JetBrainsAIModels.Google.pro2_5, "code-engine-find-agent-prepare") {
            system("Plan how to find the files and folders in the workspace that answer the user's query.")
        },
        handler,
        executor
    )
    /**
     * Unlike the other two stages, this one gets a tool registry, so the model can call tools
     * while it searches.
     */
    private val search = MicroReactAgent(
        "code-engine-find-agent-search",
        prompt(JetBrainsAIModels.Google.flash2_0, "code-engine-find-agent-search") {
            system("Follow the plan and use the tools to search the workspace for matches to the user's query.")
        },
        ToolRegistry {
            // The search stage reads the file system and searches it by name, content and structure.
            SearchToolRegistry(this@FindMicroAgent)(this)
        },
        handler, executor
    )
    /**
     * The schema is passed to the model through LLMParams, and the same StructuredData is given to
     * MicroAgent.Structured, so the refine stage produces an AgentInternalResult rather than plain
     * text.
     */
    private val refine = MicroAgent.Structured(
        MicroCallAgent(
            "code-engine-find-agent-refine",
            prompt(
                JetBrainsAIModels.Google.flash2_0,
                "code-engine-find-agent-refine",
                LLMParams(schema = AgentInternalResult.data.schema)
            ) {
                system("Select the relevant matches from the search results and summarize them.")
            },
            handler,
            executor
        ),
        executor,
        AgentInternalResult.data
    )

    suspend fun execute(query: String, path: Path): FindMicroAgentTool.Result? {
        // Workspace overview, listed two levels deep
        val workspace = ListFolderTool(fs).list(path, depth = 2) ?: fail("The provided path is empty")
        // The listing is built once and reused in all three prompts. If the listing is null,
        // execution goes to fail before any model is called, rather than returning null.
        val plan = prepare.send {
            user("Query: $query\nPath: $path\nWorkspace:\n$workspace")
        } ?: return null

        logger.info { "Plan: $plan" }

        val results = search.send {
            user("Query: $query\nPath: $path\nWorkspace:\n$workspace\nPlan:\n$plan")
        } ?: return null

        logger.info { "Results: $results" }

        val refined = refine.send {
            user("Query: $query\nPath: $path\nWorkspace:\n$workspace\nPlan:\n$plan\nResults:\n$results")
        }

        logger.info { "Refined: $refined" }

        // The null check comes after the log line, so a refinement that yields nothing is still
        // logged before execute returns null.
        if (refined == null) return null

        return refined.toResult(fs)
    }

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
     * If the model's JSON leaves out matches, the default emptyList gives a result that has only a
     * summary.
     */
    private data class AgentInternalResult(
        @property:LLMDescription(
            """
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
        val matches: List<Match> = emptyList()
    ) {
        companion object {
            /**
             * The id names this JSON structure; its schema feeds the refine prompt's LLMParams,
             * and the structure itself is what MicroAgent.Structured is given.
             */
            val data: StructuredData<AgentInternalResult> =
                JsonStructuredData.createJsonStructure<AgentInternalResult>(id = "find-agent-result")
        }

        @LLMDescription(
            """
                One match located by the agent. Only include if directly related to the user's query.
                If the match was borderline or inferred, explicitly state that in 'reason'.'
            """
        )
        @Serializable
        @SerialName("Match")
        data class Match(
            @property:LLMDescription(
                """
                    The full, absolute path to the result.
                    Must always be a valid file or folder path as recognized by the current FileSystemProvider.
                """
            )
            val path: String,
            @property:LLMDescription(
                """
                    A detailed explanation, in full sentences, of why this result was selected for the user's query.
                    Address ambiguous cases or partial matches, and clarify if there is any uncertainty.
                """
            )
            val reason: String
        )

        /**
         * Maps each match string back to a provider path and builds a file system entry from its
         * metadata, keeping the model's reason alongside. The summary is copied unchanged.
         */
        suspend fun <Path> toResult(fs: FileSystemProvider.ReadOnly<Path>): FindMicroAgentTool.Result {
            val results = matches.map { (path, reason) ->
                val absolute = fs.fromAbsoluteString(path)
                // One match whose metadata can't be read sends the whole mapping to fail, so no
                // partial list is returned.
                val metadata = fs.metadata(absolute) ?: fail("Invalid path -- cannot retrieve metadata: $absolute")
                val entry = when (metadata.type) {
                    // Files are returned without content; only their metadata and the size from
                    // the provider are attached. The string path the model gave is kept as the
                    // entry's path.
                    FileMetadata.FileType.File -> FileSystemEntry.File(
                        path,
                        FileSystemEntry.File.Content.None,
                        metadata,
                        fs.size(absolute)
                    )
                    // Folders get an empty child list and only their hidden flag, so nothing below
                    // the matched folder is listed.
                    FileMetadata.FileType.Directory -> FileSystemEntry.Folder(path, emptyList(), metadata.hidden)
                }

                FindMicroAgentTool.Result.Match(entry, reason)
            }
            return FindMicroAgentTool.Result(summary, results)
        }
    }
}
