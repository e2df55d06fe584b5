/*
 * Exposes a RepoSum summarizer to an agent as two tools, one for files and one for folders, which
 * the builder extensions add to a ToolStage. At run time each tool decodes its Args, turns the
 * absolute path string into a Path through the read-only file system provider, and returns the
 * summary text from reposum.summarize. Any Exception is turned into a returned failure string
 * rather than thrown. Both descriptors share the optional requestParameter declared at the end of
 * the object.
 */
package ai.grazie.code.features.reposum

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.serialization.Serializable

object RepoSumTools {
    /**
     * Call inside a ToolStage builder block; each call registers a new SummarizeFileTool wrapping
     * the given reposum and fs.
     */
    public fun <Path : Any> ToolStage.Builder.file(
        reposum: RepoSum<Path>,
        fs: FileSystemProvider.ReadOnly<Path>,
    ) {
        tool(SummarizeFileTool(reposum, fs))
    }

    public fun <Path : Any> ToolStage.Builder.folder(
        reposum: RepoSum<Path>,
        fs: FileSystemProvider.ReadOnly<Path>,
    ) {
        tool(SummarizeFolderTool(reposum, fs))
    }

    /**
     * Differs from SummarizeFolderTool only in its name, its descriptor text and its failure
     * prefix; the summarize call is identical.
     */
    public class SummarizeFileTool<Path : Any>(
        private val reposum: RepoSum<Path>,
        private val fs: FileSystemProvider.ReadOnly<Path>,
    ) : SimpleTool<SummarizeFileTool.Args>() {
        override val argsSerializer = Args.serializer()
        /**
         * The parameter names "path" and "request" match the Args property names, so the arguments
         * the agent supplies decode through argsSerializer.
         */
        override val descriptor = ToolDescriptor(
            name = "summarize-file",
            description = "Summarizes content of a file",
            requiredParameters = listOf(ToolParameterDescriptor("path", "Path to the file to summarize", ToolParameterType.String)),
            optionalParameters = listOf(requestParameter),
        )

        /**
         * On failure the agent gets text such as "Failed to summarize file: <message>", and a null
         * message shows as "null".
         */
        override suspend fun doExecute(args: Args): String =
            try {
                val summary = reposum.summarize(fs.fromAbsolutePathString(args.path), args.request)
                summary.summary
            } catch (e: Exception) {
                "Failed to summarize file: ${e.message}"
            }

        /**
         * When "request" is omitted it decodes to null, so summarize receives no extra focus.
         */
        @Serializable
        public data class Args(
            @property:LLMDescription("Path to the file to summarize")
            val path: String,
            @property:LLMDescription("Optional request specifying additional details or focus areas for the summary")
            val request: String? = null,
        ) : Tool.Args
    }

    public class SummarizeFolderTool<Path : Any>(
        private val reposum: RepoSum<Path>,
        private val fs: FileSystemProvider.ReadOnly<Path>,
    ) : SimpleTool<SummarizeFolderTool.Args>() {
        override val argsSerializer = Args.serializer()
        override val descriptor = ToolDescriptor(
            name = "summarize-folder",
            description = "Summarizes content of a folder",
            requiredParameters = listOf(ToolParameterDescriptor("path", "Path to the folder to summarize", ToolParameterType.String)),
            optionalParameters = listOf(requestParameter),
        )

        /**
         * Same flow as the file tool, with a folder-specific failure prefix.
         */
        override suspend fun doExecute(args: Args): String =
            try {
                val summary = reposum.summarize(fs.fromAbsolutePathString(args.path), args.request)
                summary.summary
            } catch (e: Exception) {
                "Failed to summarize folder: ${e.message}"
            }

        @Serializable
        public data class Args(
            @property:LLMDescription("Path to the folder to summarize")
            val path: String,
            @property:LLMDescription("Optional request specifying additional details or focus areas for the summary")
            val request: String? = null,
        ) : Tool.Args
    }

    /**
     * One descriptor shared by both tools, so the optional parameter is described identically in
     * each.
     */
    private val requestParameter = ToolParameterDescriptor(
        "request", "Optional request specifying additional details or focus areas for the summary", ToolParameterType.String,
    )
}
