/*
 * Exposes a file-editing operation as an agent tool called "edit-file". A stage builder registers
 * it through the `file` extension. When the tool runs, its deserialized arguments (path, change
 * description, content chunks) go to a lazily created EditFileFeature, which rewrites the file
 * through the given file system provider. The whole modified content comes back as a string
 * result. Any failure is logged and rethrown as a plain error carrying only the message.
 */
package ai.grazie.code.features.rewrite

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

object WriteTools {
    /**
     * Registers exactly one EditFileTool on the receiver builder, so the tool and its
     * EditFileFeature share the executor and file system passed here.
     */
    fun <Path> ToolStage.Builder.file(
        executor: CodePromptExecutor,
        fs: FileSystemProvider.ReadWrite<Path>,
    ) {
        tool(EditFileTool(executor, fs))
    }

    /**
     * Shared by every EditFileTool instance and used only on the failure path of execute.
     */
    private val logger: MPPLogger = LoggerFactory.create(WriteTools::class)

    @Suppress("UNCHECKED_CAST")
    class EditFileTool<Path>(
        private val executor: CodePromptExecutor,
        private val fs: FileSystemProvider.ReadWrite<Path>,
    ) : Tool<EditFileTool.Args, Tool.StringResult>() {

        // Property names double as the serialized keys, so they must stay identical to the
        // parameter names declared in the descriptor.
        @Serializable
        data class Args(
            val path: String,
            val change: String,
            val chunks: List<String>,
        ) : Tool.Args


        // Built on the first execute call and then reused for every later call on this tool
        // instance; a tool that never runs never creates it.
        private val feature: EditFileFeature<Path> by lazy {
            EditFileFeature(
                executor = executor,
                fs = fs,
            )
        }

        override val argsSerializer: KSerializer<Args> =
            Args.serializer()

        override val resultSerializer: KSerializer<StringResult> =
            StringResult.serializer()

        // This name, description and parameter list are what the caller sees when choosing and
        // invoking the tool.
        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "edit-file",
            description = text {
                +"Edits the file in accordance with provided description, context and optional content chunks."
                +"Tool requires a specific and detailed instructions, preferably with specific chunks of text to be edited."
                +"Returns whole modified file content to caller."
                +"Example 1:"
                +"path: /file.txt"
                +"description: Add <0> at the end of the file"
                +"contents: [\"Hello, world!\"]"

                +"Example 2:"
                +"path: /dir/file.md"
                +"description: Add <1> at the end of the file, and with <2> replace all mentions of 'John' name"
                +"contents: [\"Hello, world!\", \"Jane\"]"

                +"Note: If the file does not exist, it will be created with the provided content."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = "Path to the file",
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "change",
                    description = "Detailed description of the changes to be made with links to chunks of the content as <0>, <1>, etc. ",
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "chunks",
                    description = "Chunks of contents to be replaced in the file, numbered from <1> to <N>",
                    type = ToolParameterType.List(ToolParameterType.String)
                ),
            )
        )

        override suspend fun execute(args: Args): StringResult =
            try {
                // The path string is resolved through the provider's absolute-path parsing before
                // the rewrite, so conversion failures land in the same catch block.
                val modified = feature.rewrite(
                    path = fs.fromAbsoluteString(args.path),
                    change = args.change,
                    chunks = args.chunks
                )

                StringResult(modified.content)
            } catch (e: Exception) {
                // The stack trace is kept only in the log; error() throws an IllegalStateException
                // holding just the message, without the original exception as its cause.
                logger.error(e) { "Failed to rewrite file" }
                error("Failed to rewrite file: ${e.message}")
            }
    }
}
