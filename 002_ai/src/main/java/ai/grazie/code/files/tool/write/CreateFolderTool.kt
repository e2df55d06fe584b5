package ai.grazie.code.files.tool.write

import ai.grazie.code.files.tool.utils.directory
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.fail
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.koog.agents.ext.tool.file.model.FileSystemEntry
import ai.koog.agents.ext.tool.file.model.buildFolderEntry
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.koog.rag.base.files.FileMetadata
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.createDirectory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Tool for creating directories in the file system.
 *
 * This tool provides functionality to create new directories, including any necessary parent
 * directories if they don't exist. It's useful for setting up directory structures in a file system.
 *
 * @param fs The file system implementation for directory operations
 */
public class CreateFolderTool<Path : Any>(
    private val fs: FileSystemProvider.ReadWrite<Path>,
) : Tool<CreateFolderTool.Args, CreateFolderTool.Result>() {
    /**
     * TOOL_NAME is assigned to name below, so changing it renames the tool as callers see it.
     */
    public companion object {
        /** Default name for the create folder tool */
        public const val TOOL_NAME: String = "create_folders"
    }

    /**
     * Arguments for creating a new directory.
     *
     * @property path The absolute path where the directory should be created
     */
    @Serializable
    public data class Args(
        @param:LLMDescription(
            "The absolute path where the directory structure should be created. " +
                "Must be a complete and valid path within the current file system. " +
                "Examples: '/project/src/utils' or '/data/output/reports'. " +
                "All intermediate directories will be created automatically if they don't exist. " +
                "If the specified directory already exists, the operation succeeds without changes.",
        )
        val path: String,
    )

    /**
     * Result of directory creation.
     *
     * @property entry Information about the created directory
     */
    @Serializable
    public data class Result(val entry: FileSystemEntry.Folder) {
        /**
         * Converts the result to XML format.
         *
         * @return XML representation of the created directory information
         */
        public fun toXML(): String = xml {
            // The tag reads "created" even when the directory already existed, because both
            // outcomes share this Result type.
            tag("created") {
                directory(entry)
            }
        }

        /**
         * Converts the result to Markdown format.
         *
         * @return Markdown representation of the created directory information
         */
        public fun toMarkdown(): String = markdown {
            h2("Created")
            directory(entry)
        }

        /** Returns the default string representation, which is the Markdown form. */
        public fun toStringDefault(): String = toMarkdown()

        /** Returns a string representation of the created directory. */
        override fun toString(): String = toStringDefault()
    }

    /** Serializer for the Args class */
    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /** Serializer for the Result class */
    override val resultSerializer: KSerializer<Result> = Result.serializer()

    /** Tool name identifier */
    override val name: String = TOOL_NAME

    /** Detailed description of the tool's functionality */
    override val description: String = markdown {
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
            // Keep these bullets in step with execute, which returns early for an existing
            // directory and fails for an existing file.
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

    /**
     * Executes the directory creation operation.
     *
     * @param args Arguments containing the path where the directory should be created
     *
     * @return Result containing information about the created directory
     */
    override suspend fun execute(args: Args): Result {
        val path = fs.fromAbsolutePathString(args.path)
        // A path with no parent, such as the root, is rejected before any lookup, even when it
        // already exists as a directory; the parent is needed later to rebuild the target path.
        val parent = fs.parent(path).validateNotNull {
            "Path has no parent directory"
        }

        val metadata = fs.metadata(path)
        // An existing directory is returned without touching the file system, which keeps repeated
        // calls idempotent, as the description and the last "does NOT" bullet promise.
        if (metadata != null && metadata.type == FileMetadata.FileType.Directory) {
            val folder: FileSystemEntry.Folder = buildFolderEntry(fs, path, metadata, null)
            return Result(folder)
        }

        // An existing regular file at the path ends the call here, so creation is never attempted
        // over it.
        if (metadata != null && metadata.type == FileMetadata.FileType.File) {
            fail("File already exists at ${args.path} when trying to create a directory.")
        }

        // Path does not exist, create directories
        val dirPath = fs.joinPath(parent, fs.name(path))
        fs.createDirectory(dirPath)

        // Verify the directory was created
        val folderMetadata = fs.metadata(path)
        if (folderMetadata == null) {
            fail("Failed to create directory at $path")
        }

        val folder = buildFolderEntry(fs, path, folderMetadata, null)

        return Result(folder)
    }

    /**
     * Encodes the result to a string representation.
     *
     * Converts the Result object to a string using its Markdown form.
     *
     * @param result The Result object to encode
     *
     * @return The string representation of the Result
     */
    override fun encodeResultToString(result: Result): String = result.toMarkdown()
}
