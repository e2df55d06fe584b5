/*
 * Exposes repository querying as an agent tool. The stage builder registers one QueryRepoTool
 * holding the given RepoSum and path serialization. Its execute converts the path string into a
 * Path, passes it with the query to summarize, and returns the summary text. Exceptions from
 * either step come back as a message string instead of being thrown.
 */
package ai.grazie.code.features.repoquery.tool

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.features.reposum.RepoSum
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

object RepoQueryTools {
    /**
     * Being an extension on ToolStage.Builder, this can only be called inside a stage-building
     * scope.
     */
    fun <Path> ToolStage.Builder.tools(
        repoquery: RepoSum<Path>,
        serialization: FileSystemProvider.Serialization<Path>
    ) {
        tool(QueryRepoTool(repoquery, serialization))
    }

    class QueryRepoTool<Path>(
        private val repoquery: RepoSum<Path>,
        private val serialization: FileSystemProvider.Serialization<Path>
    ) : Tool<QueryRepoTool.Args, Tool.StringResult>() {

        /**
         * Property names must match the descriptor's parameter names "path" and "query" so that
         * serialized call arguments decode into this class.
         */
        @Serializable
        data class Args(
            val path: String,
            val query: String
        ) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()
        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()

        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "query-repo",
            description = "Queries repository content using natural language query",
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = "Path in the repository to query",
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "query",
                    description = "Natural language query describing what to look for",
                    type = ToolParameterType.String
                )
            )
        )

        override suspend fun execute(args: Args): StringResult {
            return try {
                // The path is parsed with fromAbsoluteString, so callers should pass it in that
                // absolute form.
                val summary = repoquery.summarize(
                    serialization.fromAbsoluteString(args.path),
                    args.query
                )
                StringResult(summary.summary)
            } catch (e: Exception) {
                // Failure is returned as an ordinary result the agent can read; a null exception
                // message appears as "null" in the text.
                StringResult("Failed to query repository: ${e.message}")
            }
        }
    }
}
