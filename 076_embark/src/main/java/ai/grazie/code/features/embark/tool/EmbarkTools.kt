/*
 * Exposes semantic search over a repository as an agent tool. The tool receives deserialized Args,
 * resolves the path string through a read-only file system provider, asks the EmbarkQuery for
 * matches, and turns each matched path into a FileSystemEntry. The Result pairs those entries with
 * the original query and can render them as JSON, XML or Markdown. The tools extension registers
 * one tool instance on a stage builder.
 */
package ai.grazie.code.features.embark.tool

import ai.grazie.code.features.embark.EmbarkQuery
import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

public object EmbarkTools {
    /**
     * The query and the provider must share the same Path type, because paths from one are passed
     * straight to the other.
     */
    public class SearchEmbarkTool<Path>(
        private val embarkQuery: EmbarkQuery<Path>,
        private val fs: FileSystemProvider.ReadOnly<Path>,
    ) : Tool<SearchEmbarkTool.Args, SearchEmbarkTool.Result>() {

        /**
         * When limit is omitted it becomes 10. The descriptor below declares the same default, so
         * the two must be changed together.
         */
        @Serializable
        public data class Args(
            @property:LLMDescription("Path in the repository to search")
            val path: String,

            @property:LLMDescription("Natural language query for semantic search")
            val query: String,

            @property:LLMDescription("Maximum number of results to return (default: 10)")
            val limit: Int = 10
        ) : Tool.Args

        @Serializable
        public data class Result(
            val entries: List<FileSystemEntry>,
            val query: String
        ) : ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
            override val serializer: KSerializer<Result> get() = serializer()

            /**
             * Puts every entry inside one semantic_matches tag that carries the query as an
             * attribute.
             */
            override fun toXML(): String = xml {
                tag("semantic_matches", "query" to query) {
                    entries.forEach { entry(it) }
                }
            }

            override fun toMarkdown(): String = markdown {
                h2("Search Results")

                line {
                    bold("Semantic query:")
                    space()
                    code(query)
                }
                newline()

                // An empty result prints a plain notice instead of an empty Matches heading and
                // list.
                if (entries.isEmpty()) {
                    +"No matches found"
                } else {
                    h3("Matches")
                    bulleted {
                        entries.forEach { fileEntry ->
                            item {
                                entry(fileEntry)
                            }
                        }
                    }
                }
            }

            /**
             * The default string form and toString both give the Markdown rendering.
             */
            override fun toStringDefault(): String = toMarkdown()

            override fun toString(): String = toMarkdown()
        }

        override val argsSerializer: KSerializer<Args> = Args.serializer()
        override val resultSerializer: KSerializer<Result> = Result.serializer()

        /**
         * These parameter names match the Args property names that argsSerializer reads.
         */
        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "semantic-search",
            description = "Performs semantic search in the repository using semantic index.",
            requiredParameters = listOf(
                ToolParameterDescriptor("path", "Path in the repository to search", ToolParameterType.String),
                ToolParameterDescriptor("query", "Natural language query for semantic search", ToolParameterType.String),
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor("limit", "Maximum number of results to return (default: 10)", ToolParameterType.Integer, 10),
            ),
        )

        override suspend fun execute(args: Args): Result {
            // The argument is read as an absolute path string, and limit is passed on unchanged.
            val results = embarkQuery.search(fs.fromAbsolutePathString(args.path), args.query, args.limit)

            // Results whose path has no metadata are skipped
            val entries = results.mapNotNull { result -> FileSystemEntry.of(result.path, fs) }

            // The result echoes the query but not the searched path.
            return Result(entries, args.query)
        }
    }

    /**
     * Adds exactly one SearchEmbarkTool, built from the given query and provider.
     */
    public fun <Path> ToolStage.Builder.tools(
        embarkQuery: EmbarkQuery<Path>,
        fs: FileSystemProvider.ReadOnly<Path>,
    ) {
        tool(SearchEmbarkTool(embarkQuery, fs))
    }
}
