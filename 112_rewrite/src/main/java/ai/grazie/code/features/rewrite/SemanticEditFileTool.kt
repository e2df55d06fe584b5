/*
 * Exposes a file-rewriting feature as an agent tool that takes an absolute path and a
 * natural-language change description. The descriptor advertises two string parameters, and the
 * serializer decodes them into Args. execute resolves the path through the file system provider
 * and hands it, with the change text, to a lazily created EditFileFeature. The outcome becomes a
 * short text result, while any exception is logged and rethrown with its message.
 */
package ai.grazie.code.features.rewrite

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

public class SemanticEditFileTool<Path>(
    private val executor: CodePromptExecutor,
    private val fs: FileSystemProvider.ReadWrite<Path>
) : Tool<SemanticEditFileTool.Args, ToolResult.Text>() {
    public companion object {
        private val logger = LoggerFactory.create("ai.grazie.code.features.rewrite.SemanticEditFileTool")
    }

    /**
     * Property names must match the parameter names in the descriptor, since the generated
     * serializer decodes arguments by these names.
     */
    @Serializable
    public data class Args(
        val path: String, val change: String
    ) : Tool.Args

    /**
     * Created on the first execute call and reused for every later call on this tool instance.
     */
    private val feature by lazy { EditFileFeature(executor, true, fs) }

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val descriptor: ToolDescriptor = ToolDescriptor(
        name = "file_system_semantic_edit_file",
        description = text {
            +"This tool applies high-level semantic modifications to a file. "
            +"It interprets a natural language description of the desired change (provided in the 'change' parameter) and applies that transformation on selected portions of the file."
            +"Use this tool when a structural or semantic transformation is needed—such as refactoring code or applying business logic changes—that goes beyond simple text replacement."
            +"Ensure the provided file path is absolute, the 'change' description accurately outlines the intended modification, and that each entry in the 'chunks' list corresponds to a whole, contextually complete block of text."
        },
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "path",
                description = text {
                    +"Specify the absolute path to the file where the semantic changes will be applied. "
                    +"The path must be complete and start from the root of the file system."
                },
                type = ToolParameterType.String
            ),
            ToolParameterDescriptor(
                name = "change",
                description = text {
                    +"Provide a detailed description of the semantic change to apply."
                    +"This should be a natural language instruction that clearly states the nature of the modification and its intended outcome."
                },
                type = ToolParameterType.String
            )
        )
    )

    override suspend fun execute(args: Args): ToolResult.Text {
        try {
            // An exception from either resolving the path or the rewrite itself is handled by the
            // catch below.
            val modified = feature.rewrite(fs.fromAbsoluteString(args.path), args.change)
            // An empty patches list counts as full success, while any remaining patches are
            // reported as a partial modification rather than thrown.
            return ToolResult.Text(
                if (modified.patches.isEmpty()) {
                    "File was successfully modified"
                } else {
                    "File was partially modified, patch application failed."
                }
            )
        } catch (e: Exception) {
            logger.error(e) { "Failed to rewrite file" }
            // error() throws IllegalStateException, so the caller gets a failure carrying the
            // original message instead of a text result.
            error("Failed to rewrite file: ${e.message}")
        }
    }
}
