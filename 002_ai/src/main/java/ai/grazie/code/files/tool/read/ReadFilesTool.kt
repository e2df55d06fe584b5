/*
 * Exposes reading a slice of a text file to an agent as a tool. execute checks that the path
 * exists and is a regular file, reads the whole text and cuts out the requested lines. It returns
 * them with the file's path, metadata and size, rendered as JSON, XML or markdown.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.validate
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.readText
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.file
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Reads a text file at an absolute path: [Args.limit_lines] lines after the first [Args.skip_lines].
 */
public class ReadFilesTool<Path : Any>(private val fs: FileSystemProvider.ReadOnly<Path>) :
    Tool<ReadFilesTool.Args, ReadFilesTool.Result>() {
    /**
     * The defaults 0 and 300 match the descriptor's optional parameters, so leaving a value out in
     * either place gives the same call.
     */
    @Serializable
    public data class Args(
        val path: String,
        val skip_lines: Int = 0,
        val limit_lines: Int = 300,
    ) : Tool.Args

    @Serializable
    public data class Result(val file: FileSystemEntry.File) :
        ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
        override val serializer: KSerializer<Result> get() = serializer()

        override fun toXML(): String = xml { file(file) }

        override fun toMarkdown(): String = markdown { file(file) }

        override fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val resultSerializer: KSerializer<Result> = Result.serializer()

    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): Result {
        val path = fs.fromAbsoluteString(args.path)
        // A missing file fails here with a message naming the path, before anything is read.
        val metadata = validateNotNull(fs.metadata(path)) { "File does not exist: ${args.path}" }
        // Folders and other non-file entries are rejected before reading.
        validate(metadata.type == FileMetadata.FileType.File) { "Not a file: ${args.path}" }

        // The whole file is read and split on line breaks, so text that ends in a line break
        // yields a last, empty line.
        val lines = fs.readText(path).lines()
        val selected = lines.drop(args.skip_lines).take(args.limit_lines)
        // truncated is true whenever any line is left out, at the start or the end; in the
        // example, 300 of 1000 lines gives true.
        val content = FileSystemEntry.File.Content.Text(selected.joinToString("\n"), truncated = selected.size < lines.size)
        return Result(FileSystemEntry.File(fs.toAbsolutePathString(path), content, metadata, fs.size(path)))
    }

    public companion object {
        public val descriptor: ToolDescriptor = ToolDescriptor(
            name = "read_file",
            description = markdown(ReadFilesToolDescription),
            requiredParameters = listOf(
                ToolParameterDescriptor("path", markdown { +"Absolute path of the file to read" }, ToolParameterType.String),
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor("skip_lines", markdown(ReadFilesToolSkipLinesDescription), ToolParameterType.Integer, 0),
                ToolParameterDescriptor("limit_lines", markdown(ReadFilesToolMaxLinesDescription), ToolParameterType.Integer, 300),
            ),
        )
    }
}
