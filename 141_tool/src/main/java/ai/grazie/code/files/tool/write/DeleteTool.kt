package ai.grazie.code.files.tool.write

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.validate
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * A [Tool] that deletes files or directories from a file system.
 *
 * Paths are given as absolute paths; the result describes the entry that was deleted.
 */
class DeleteTool<Path>(
    private val fs: FileSystemProvider.ReadWrite<Path>,
) : Tool<DeleteTool.Args, DeleteTool.Result>() {

    /**
     * Arguments for the delete tool.
     *
     * @param path The absolute path of the file or directory to delete.
     */
    @Serializable
    data class Args(val path: String) : Tool.Args

    /**
     * Result from deleting a path, containing information about what was deleted.
     *
     * @property entry The deleted file system entry
     */
    @Serializable
    data class Result(val entry: FileSystemEntry) :
        ToolResult.JSONSerializable<Result>,
        ToolResult.ToXML,
        ToolResult.ToMarkdown {
        override val serializer: KSerializer<Result> get() = serializer()

        override fun toXML(): String =
            xml { tag("deleted") { entry(entry) } }

        override fun toMarkdown(): String = markdown {
            h2("Deleted")
            entry(entry)
        }

        override fun toStringDefault(): String = toMarkdown()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): Result {
        val path = fs.fromAbsoluteString(args.path)

        validate(fs exists path) { "Path does not exist: ${args.path}" }

        val parentPath = validateNotNull(fs parent path) { "Path has no parent: ${args.path}" }

        val fileName = fs.name(path)
        val entry = validateNotNull(FileSystemEntry.of(path, fs)) { "Cannot read entry at path: ${args.path}" }

        fs.delete(parentPath, fileName)
        return Result(entry = entry)
    }

    companion object {
        val descriptor = ToolDescriptor(
            name = "delete_path",
            description = text { +"Deletes the file or directory at the given absolute path." },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = text { +"Absolute path of the file or directory to delete." },
                    type = ToolParameterType.String
                )
            )
        )
    }
}
