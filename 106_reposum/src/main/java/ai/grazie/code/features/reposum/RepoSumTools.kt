package ai.grazie.code.features.reposum

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.koog.rag.base.files.FileSystemProvider
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

object RepoSumTools {
    public fun <Path : Any> ToolRegistry.Builder.file(
        reposum: RepoSum<Path>,
        fs: FileSystemProvider.ReadOnly<Path>,
    ) {
        tool(SummarizeFileTool(reposum, fs))
    }

    public fun <Path : Any> ToolRegistry.Builder.folder(
        reposum: RepoSum<Path>,
        fs: FileSystemProvider.ReadOnly<Path>,
    ) {
        tool(SummarizeFolderTool(reposum, fs))
    }

    public class SummarizeFileTool<out Path : Any>(
        private val reposum: RepoSum<Path>,
        private val fs: FileSystemProvider.ReadOnly<Path>,
    ) : Tool<SummarizeFileTool.Args, String>(
            argsSerializer = Args.serializer(),
            resultSerializer = String.serializer(),
            name = "summarize-file",
            description = "Summarizes content of a file",
        ) {
        override suspend fun execute(args: Args): String =
            try {
                val summary = reposum.summarize(fs.fromAbsolutePathString(args.path), args.request)
                summary.summary
            } catch (e: Exception) {
                "Failed to summarize file: ${e.message}"
            }

        @Serializable
        public data class Args(
            @property:LLMDescription("Path to the file to summarize")
            val path: String,
            @property:LLMDescription("Optional request specifying additional details or focus areas for the summary")
            val request: String? = null,
        )
    }

    public class SummarizeFolderTool<out Path : Any>(
        private val reposum: RepoSum<Path>,
        private val fs: FileSystemProvider.ReadOnly<Path>,
    ) : Tool<SummarizeFolderTool.Args, String>(
            argsSerializer = Args.serializer(),
            resultSerializer = String.serializer(),
            name = "summarize-folder",
            description = "Summarizes content of a folder",
        ) {
        override suspend fun execute(args: Args): String =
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
        )
    }
}
