/*
 * Registers and implements a tool that rewrites one file from a change description and extra
 * context. The tool turns the path string into the file system's path type and passes it to a
 * lazily built RewriteFileFeature, then returns the resulting text as a string result. Any
 * exception is logged here and rethrown with the original message.
 */
package ai.grazie.code.features.rewrite

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.Tool.StringResult
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

object WriteTools {


    /**
     * Each call adds a new RewriteFileTool to the stage, built from the given executor and file
     * system.
     */
    fun <Path> ToolStage.Builder.file(
        executor: CodePromptExecutor,
        fs: FileSystemProvider.ReadWrite<Path>
    ) {
        tool(RewriteFileTool(executor, fs))
    }

    /**
     * Sits on the object, so every RewriteFileTool instance logs through this one logger.
     */
    private val logger = LoggerFactory.create(WriteTools::class)


    class RewriteFileTool<Path>(
        private val executor: CodePromptExecutor,
        private val fs: FileSystemProvider.ReadWrite<Path>
    ) : Tool<RewriteFileTool.Args, StringResult>() {
        @Serializable
        data class Args(
            val path: String,
            val description: String,
            val context: String
        ) : Tool.Args


        // Built on the first execute and reused by later calls on the same tool instance.
        private val feature by lazy {
            RewriteFileFeature(executor, fs)
        }

        override val argsSerializer = Args.serializer()
        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()

        // The three parameter names match the Args fields, so the arguments a caller sends
        // deserialize straight into Args.
        override val descriptor = ToolDescriptor(
            name = "rewrite-file",
            description = "Rewrites the content of a file based on the provided description of change and detailed context for it. Returns new version of file.",
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = "Path to the file",
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "description",
                    description = "Description of changes to be made",
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "context",
                    description = "Additional context to be passed to the LLM to understand the required changes, including related files or summaries",
                    type = ToolParameterType.String
                )
            )
        )

        // The path is parsed inside the try, so a bad path is logged and reported the same way as
        // a failed rewrite.
        override suspend fun execute(args: Args): StringResult =
            try {
                StringResult(
                    feature.rewrite(
                        path = fs.fromAbsoluteString(args.path),
                        description = args.description,
                        context = args.context
                    )
                )
            } catch (e: Exception) {
                logger.error(e) { "Failed to rewrite file" }

                // error() throws an IllegalStateException that carries only the message, not the
                // cause, so the full stack trace appears only in the log line above.
                error("Failed to rewrite file: ${e.message}")
            }
    }
}
