/*
 * Exposes folder listing to an agent as a tool. JSON arguments come in, the absolute path string
 * is turned into the provider's path type, and the tree from listDirectory is wrapped in a Result
 * that renders as JSON, XML or markdown.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Lists the folder at an absolute path as a tree, [Args.depth] levels deep (see [listDirectory]).
 */
public class ListFolderTool<Path : Any>(private val fs: FileSystemProvider.ReadOnly<Path>) :
    Tool<ListFolderTool.Args, ListFolderTool.Result>() {
    /**
     * Depth defaults to 1, the same default that the descriptor announces.
     */
    @Serializable
    public data class Args(
        val path: String,
        val depth: Int = 1,
    ) : Tool.Args

    @Serializable
    public data class Result(val root: FileSystemEntry) :
        ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
        /**
         * Gives the generated serializer of Result for the JSON form.
         */
        override val serializer: KSerializer<Result> get() = serializer()

        override fun toXML(): String = xml { entry(root) }

        override fun toMarkdown(): String = markdown { entry(root) }

        /**
         * Markdown is the default text, and toString returns it too, so printing a result gives
         * the same text the model receives.
         */
        override fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val resultSerializer: KSerializer<Result> = Result.serializer()

    override val descriptor: ToolDescriptor = Companion.descriptor

    /** The tree under [path], [depth] levels deep, or null when nothing is there. */
    public suspend fun list(path: Path, depth: Int): Result? = listDirectory(path, fs, depth)?.let { Result(it) }

    /**
     * A null listing fails through validateNotNull with the path in its message, instead of
     * producing a result.
     */
    override suspend fun execute(args: Args): Result =
        validateNotNull(list(fs.fromAbsoluteString(args.path), args.depth)) { "Path does not exist: ${args.path}" }

    public companion object {
        /**
         * The model calls the tool as list_directory, and only path is required.
         */
        public val descriptor: ToolDescriptor = ToolDescriptor(
            name = "list_directory",
            description = markdown {
                +"Lists the files and folders under the given absolute path as a tree, with the size and type of each file."
                +"Folders deeper than 'depth' are shown with the number of files inside but without their entries, unless they hold a single folder."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor("path", markdown { +"Absolute path of the folder to list" }, ToolParameterType.String),
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor("depth", markdown { +"How many levels of folders to list" }, ToolParameterType.Integer, 1),
            ),
        )
    }
}
