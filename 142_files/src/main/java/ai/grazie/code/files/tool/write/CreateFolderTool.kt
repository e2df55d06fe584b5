/*
 * Exposes directory creation as an agent tool. Call arguments holding an absolute path string are
 * deserialized into Args. The execute method then resolves that path through the read-write
 * file-system provider and wraps the existing or newly created folder in a Result. A Result can
 * render itself as XML or as Markdown, and encodeResultToString returns the Markdown form to the
 * caller instead of JSON. An existing directory returns early with its current metadata, while a
 * file already at the path fails the call.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.files.tool.utils.directory
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.fail
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.koog.rag.base.files.FileMetadata
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.createDirectory
import ai.koog.rag.base.files.model.FileSystemEntry
import ai.koog.rag.base.files.model.buildFolderEntry
import ai.koog.serialization.JSONSerializer
import kotlinx.serialization.Serializable

/**
 * Path is whatever path type the provider uses, and every conversion, join and lookup goes through
 * fs, so this class never inspects paths directly.
 */
public class CreateFolderTool<Path>(
    private val fs: FileSystemProvider.ReadWrite<Path>,
) : Tool<CreateFolderTool.Args, CreateFolderTool.Result>(
    argsSerializer = CreateFolderTool.Args.serializer(),
    resultSerializer = CreateFolderTool.Result.serializer(),
    name = TOOL_NAME,
    description = markdown {
        +"Creates a new directory at the specified path, including any required parent directories."
        +"This tool establishes directory structures in the file system for organizing and storing files."
        +"It should be used when you need to set up folder hierarchies before saving files or organizing content."
        +"The tool accepts an absolute file system path (e.g., '/project/src/components') and creates all necessary directories."
        +"All parent directories in the path will be automatically created if they don't exist."
        +"If the directory already exists, the tool will return successfully without making changes."
        +"This tool does NOT:"
        bulleted {
            item("Remove or modify existing directories")
            item("Create files - only directory structures")
            item("Modify permissions on existing directories")
            item("Fail if the directory already exists - it succeeds with the existing directory")
        }
        +"Example scenarios for using this tool:"
        bulleted {
            item("Setting up project directory structures before beginning development")
            item("Creating organized folder hierarchies for document storage")
            item("Establishing output directories for generated content")
            item("Creating necessary subdirectories before file operations")
        }
    }
) {
    public companion object {
        public const val TOOL_NAME: String = "create_folders"
    }

    @Serializable
    public data class Args(
        @property:LLMDescription("The absolute path where the directory structure should be created. Must be a complete and valid path within the current file system. Examples: '/project/src/utils' or '/data/output/reports'. All intermediate directories will be created automatically if they don't exist. If the specified directory already exists, the operation succeeds without changes.")
        val path: String,
    )

    @Serializable
    public data class Result(
        val entry: FileSystemEntry.Folder,
    ) {
        public fun toXML(): String = xml {
            tag("created") {
                directory(entry)
            }
        }

        public fun toMarkdown(): String = markdown {
            h2("Created")
            directory(entry)
        }

        /**
         * The toString override delegates here, so logging or interpolating a Result gives the
         * same Markdown text that is returned to the model.
         */
        public fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    override suspend fun execute(args: Args): Result = with(fs) {
        val path = fromAbsolutePathString(args.path)
        // A path for which the provider reports no parent fails at this point, before any metadata
        // lookup or creation happens.
        val parentDir = validateNotNull(parent(path)) { "Path has no parent directory" }

        // Checking first makes repeated calls harmless. An existing directory is returned
        // unchanged, and an existing file ends the call with a failure rather than being replaced.
        metadata(path)?.let {
            when (it.type) {
                FileMetadata.FileType.Directory -> return Result(buildFolderEntry(path, it, null))
                FileMetadata.FileType.File -> fail("File already exists at ${args.path} when trying to create a directory.")
            }
        }

        // The target is rebuilt as parent joined with name, so it names the same location that was
        // just checked.
        fs.createDirectory(joinPath(parentDir, name(path)))

        // Reading the metadata again confirms that the directory now exists and supplies the info
        // for the returned entry. A null result means nothing appeared at the path.
        val info = metadata(path) ?: fail("Failed to create directory at $path")
        return Result(buildFolderEntry(path, info, null))
    }

    // The Markdown rendering replaces JSON encoding for results sent back to the model.
    override fun encodeResultToString(
        result: Result,
        serializer: JSONSerializer,
    ): String = result.toMarkdown()
}
