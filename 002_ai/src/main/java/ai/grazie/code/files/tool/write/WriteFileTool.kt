package ai.grazie.code.files.tool.write

import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.koog.agents.ext.tool.file.model.FileSystemEntry
import ai.koog.agents.ext.tool.file.model.buildFileSystemEntry
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.writeText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * A tool to write content to a file at the specified path.
 *
 * This tool allows writing text content to files in the file system by providing the file path and content to write.
 * It's useful for creating or modifying text files with specific content.
 *
 * The tool accepts a path to the file where the content should be written and the content itself.
 * It returns the entry of the written file.
 */
@Suppress("unused")
@Deprecated(
    message = "Use WriteFileTool from koog instead",
    replaceWith = ReplaceWith("WriteFileTool", "ai.koog.agents.file.tools.WriteFileTool")
)
class WriteFileTool<Path : Any>(
    private val write: FileSystemProvider.ReadWrite<Path>,
) : Tool<WriteFileTool.Args, WriteFileTool.Result>() {
    /** Arguments for the WriteFileTool tool. */
    @Serializable
    data class Args(
        @LLMDescription("The absolute path where the file content should be written. Must be a complete and valid path within the current file system. Examples: '/home/user/project/config.json' or '/home/user/notes.txt'. The tool will create any necessary parent directories if they don't exist.")
        val path: String,
        @LLMDescription("The text content that will be written into the file. This should be plain text content appropriate for the target file type. For structured data formats like JSON or YAML, ensure the content follows proper formatting. Binary data formats are not supported and may result in data corruption.")
        val content: String,
    )

    /**
     * Result of writing.
     *
     * @property entry File entry that was written
     */
    @Serializable
    data class Result(val entry: FileSystemEntry.File) {
        fun toXML(): String = xml {
            tag("written") {
                entry(entry)
            }
        }

        fun toMarkdown(): String = markdown {
            h2("Written")

            entry(entry)
        }

        fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    companion object {
        /**
         * The name of the tool.
         */
        const val TOOL_NAME = "write_file"
    }

    override val argsSerializer = Args.serializer()
    override val resultSerializer = Result.serializer()

    override val name: String = TOOL_NAME
    override val description: String = markdown {
        +"Writes the provided text content to a file at the specified path."
        +"This tool creates or modifies text files in the file system at absolute path locations."
        +"It should be used when you need to create new files or fully rewrite the file."
        +"The tool accepts absolute file system paths (e.g., '/home/user/document.txt') and the content to write."
        +"This tool will automatically create any required parent directories if they don't exist."
        +"If the file already exists, its contents will be completely overwritten without warning."
        +"This tool does NOT:"
        bulleted {
            item("Handle binary data formats properly - use it only for text content")
            item("Append to existing files - it always overwrites")
            item("Perform permission checks beyond basic system access")
            item("Create backups of existing files before overwriting")
        }
        +"Example scenarios for using this tool:"
        bulleted {
            item("Creating configuration files with specific settings")
            item("Saving generated code to a new file")
            item("Writing documentation or notes to disk")
            item("Updating existing text files with new content")
        }
    }

    override suspend fun execute(args: Args): Result {
        val path = write.fromAbsolutePathString(args.path)

        write.writeText(path, args.content)

        val metadata = write.metadata(path).validateNotNull {
            "File does not exist after write: ${args.path}"
        }

        val entry = buildFileSystemEntry(write, path, metadata) as FileSystemEntry.File

        return Result(entry)
    }

    override fun encodeResultToString(result: Result): String = result.toMarkdown()
}
