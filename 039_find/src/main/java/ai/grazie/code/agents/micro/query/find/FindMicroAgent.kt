/*
 * Runs a language-model agent that looks for files and folders in a workspace through read-only
 * listing, reading, content-search and structure-search tools. The agent gets the query and search
 * root as one user message. The base class runs the agent loop and returns a free-form reply. A
 * separate parser then maps that reply onto the AgentInternalResult schema, and toResult resolves
 * each reported path against the file system to build FindMicroAgentTool.Result.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.files.tool.model.FileSystemEntry
import ai.grazie.code.prompt.structure.StructureParser
import ai.grazie.code.prompt.structure.StructuredData
import ai.grazie.code.prompt.structure.json.JsonSchemaGenerator
import ai.grazie.code.prompt.structure.json.JsonStructuredData
import ai.grazie.code.prompt.structure.json.LLMDescription
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class FindMicroAgent<Path>(
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val content: ContentSearchProvider.Scan<Path>,
    private val structure: StructureSearchProvider.Filter<Path>,
    handler: EventHandler,
    executor: CodePromptExecutor,
    online: Boolean = false,
) : MicroAgentBase(
    "find",
    handler,
    executor,
    online
) {
    /**
     * Uses a different model from the agent prompt; it only converts the agent's final text into
     * AgentInternalResult and never sees the tools.
     */
    private val parser = StructureParser(executor, JetBrainsAIModels.Google.flash2_5)

    /**
     * All four tools share one stage, so the agent can call any of them at any point.
     */
    override val tools: ToolRegistry = ToolRegistry {
        stage {
            tool(ListDirectoryTool(fs))
            tool(ReadFileTool(fs))
            tool(ContentSearchTool(content))
            tool(StructureSearchTool(structure))
        }
    }

    override val prompt: Prompt = prompt(JetBrainsAIModels.Google.flash2_0, "code-engine-find-agent") {
        system("You are Code Engine find agent, a helpful agent that finds workspace resources using only read-only tools, provided search capabilities and summary of the issue, previous actions, and progress done so far")
        // The same flag also goes to the base class; this line only tells the model that online
        // search exists.
        if (online) {
            system("Online search capabilities are available.")
        }
    }

    @Serializable
    @SerialName("AgentResult")
    private data class AgentInternalResult(
        @property:LLMDescription("Summary of the search")
        val summary: String,
        @property:LLMDescription("Relevant files or folders, with snippet excerpts, and reasons for providing them")
        val matches: List<Match> = emptyList()
    ) {
        companion object {
            /**
             * This is the schema that parse uses in execute, with the property descriptions above
             * as field hints for the model.
             */
            val data: StructuredData<AgentInternalResult> = JsonStructuredData.createJsonStructure<AgentInternalResult>(
                id = "find-agent-result",
                schemaFormat = JsonSchemaGenerator.SchemaFormat.Simple,
                schemaType = JsonStructuredData.JsonSchemaType.SIMPLE
            )
        }

        /**
         * Keeps matches in their reported order and builds each entry type from the file system's
         * metadata, not from the model's claim.
         */
        suspend fun <Path> toResult(fs: FileSystemProvider.ReadOnly<Path>): FindMicroAgentTool.Result {
            return FindMicroAgentTool.Result(summary, matches.map {
                val path = fs.fromAbsoluteString(it.path)
                // A path with no metadata throws, so one invented path fails the whole execute
                // call instead of dropping only that match.
                val metadata = fs.metadata(path) ?: error("Invalid path -- cannot retrieve metadata: $path")
                val entry = when (metadata.type) {
                    // Folder entries get no children, and any snippets reported for a directory
                    // are dropped.
                    FileMetadata.FileType.Directory -> FileSystemEntry.Folder(it.path, emptyList(), metadata.hidden)
                    FileMetadata.FileType.File -> FileSystemEntry.File(
                        it.path, FileSystemEntry.File.Content.Excerpt(it.snippets.map { FileSystemEntry.File.Content.Excerpt.Snippet(it.snippet) }),
                        metadata = metadata, size = fs.size(path)
                    )
                }
                FindMicroAgentTool.Result.Match(entry, it.reason)
            })
        }

        @Serializable
        @SerialName("Match")
        data class Match(
            @property:LLMDescription("Absolute path of the file or folder")
            val path: String,
            @property:LLMDescription("Relevant excerpts from the file")
            val snippets: List<Snippet> = emptyList(),
            @property:LLMDescription("Reason for providing this file or folder")
            val reason: String
        ) {
            @Serializable
            @SerialName("Snippet")
            data class Snippet(
                @property:LLMDescription("Excerpt of the file content")
                val snippet: String
            )
        }
    }

    /**
     * Returns null only when the base execute gives no reply; parse or path errors propagate as
     * exceptions.
     */
    suspend fun execute(query: String, path: Path): FindMicroAgentTool.Result? {
        val raw = execute {
            it.run {
                // The root is sent as an absolute string, which matches the absolute paths the
                // schema asks for and that fromAbsoluteString reads back.
                user("Query: $query\nSearch root: ${fs.toAbsoluteString(path)}")
            }
        }
        return raw?.let {
            parser.parse(AgentInternalResult.data, it)
                .toResult(fs)
        }
    }
}
