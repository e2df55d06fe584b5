/*
 * Exposes folder creation as an agent tool backed by a read-write file system provider. execute
 * turns the absolute path string into a provider path, requires it to have a parent, then checks
 * the existing metadata. A missing entry is created under the parent, and an existing directory is
 * left as is. The folder entry is returned in a Result that renders as JSON, XML or Markdown.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.fail
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.files.model.FileMetadata.FileType.Directory
import ai.grazie.code.files.model.FileMetadata.FileType.File
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.directory
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

public class CreateFolderTool<Path>(
    private val fs: FileSystemProvider.ReadWrite<Path>,
) : Tool<CreateFolderTool.Args, CreateFolderTool.Result>() {
    @Serializable
    public data class Args(
        val path: String,
    ) : Tool.Args

    @Serializable
    public data class Result(
        val entry: FileSystemEntry.Folder,
    ) : ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
        @Polymorphic
        override val serializer: KSerializer<Result> get() = Companion.serializer()
        override fun toXML(): String = xml { tag("created") { directory(entry) } }
        override fun toMarkdown(): String = markdown { h2("Created"); directory(entry) }
        override fun toStringDefault(): String = toMarkdown()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * Returns the shared companion instance, so the agent sees the same name and single "path"
     * parameter for every tool instance.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    public companion object {
        public val descriptor: ToolDescriptor = ToolDescriptor(
            "create_folders",
            text { +"Creates a folder at the given absolute path." },
            listOf(
                ToolParameterDescriptor(
                    "path",
                    text { +"Absolute path of the folder to create." },
                    ToolParameterType.String
                )
            )
        )
    }

    override suspend fun execute(args: Args): Result {
        val path = fs.fromAbsoluteString(args.path)
        // A path whose parent is null, such as a file system root, is rejected here with this
        // message before any metadata lookup.
        val parent = validateNotNull(fs.parent(path)) { "Cannot create a folder without a parent directory." }

        // An existing directory is reused; anything that is neither a directory nor a file gets created
        when (fs.metadata(path)?.type) {
            // An existing directory is a no-op, so repeating the call returns the same folder
            // without error.
            Directory -> {}
            File -> fail("File already exists at ${args.path} when trying to create a directory.")
            else -> fs.create(parent, fs.name(path), Directory)
        }

        // The cast throws ClassCastException if the entry built for the path is not a Folder.
        return Result(FileSystemEntry.of(path, fs) as FileSystemEntry.Folder)
    }
}
