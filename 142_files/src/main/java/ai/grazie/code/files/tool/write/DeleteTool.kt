/*
 * Exposes a tool that resolves an absolute path string through a read-write file system provider
 * and deletes what it names. `execute` checks that the path exists and has a parent, reads its
 * metadata, and builds a `FileSystemEntry` before deleting. It then returns that entry wrapped in
 * `Result`. `Result` renders as XML or Markdown. The Markdown form serves both as `toString` and
 * as the text returned by `encodeResultToString`.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.agents.core.tools.validate
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.model.FileSystemEntry
import ai.koog.rag.base.files.model.buildFileSystemEntry
import ai.koog.serialization.JSONSerializer
import kotlinx.serialization.Serializable

/**
 * Tool for deleting files or directories.
 *
 * This tool permanently removes a file or directory from the abstract file system.
 *
 * This is a **destructive** operation that cannot be undone. Use with caution.
 *
 * Key features:
 * - Deletes files or entire directories.
 * - Operates only within the scope of the filesystem's [FileSystemProvider.ReadWrite] interface.
 */
public class DeleteTool<Path> internal constructor(
    private val fs: FileSystemProvider.ReadWrite<Path>,
) : Tool<DeleteTool.Args, DeleteTool.Result>(
    argsSerializer = Args.serializer(),
    resultSerializer = Result.serializer(),
    name = TOOL_NAME,
    description = markdown {
        +"Permanently deletes a file or directory from the file system at the specified path."
        +"This tool removes files or entire directory structures from disk without moving them to any trash/recycle bin."
        +"It should be used when you need to clean up temporary files, remove unwanted content, or clear space."
        +"The tool accepts an absolute file system path (e.g., '/project/temp/old_file.txt') to identify what to delete."
        +"When deleting directories, all contained files and subdirectories will be recursively removed."
        +"This operation is permanent and cannot be undone - deleted content cannot be recovered."

        +"This tool does NOT:"
        /**
         * Each item becomes a bullet in the tool description, after the plain lines added with
         * unary plus.
         */
        bulleted {
            item("Move files to a trash or recycle bin - deletion is immediate and permanent")
            item("Prompt for confirmation before deletion - it executes immediately")
            item("Create backups or archives of deleted content")
            item("Support selective deletion within directories - entire paths are removed")
        }

        +"Example scenarios for using this tool:"
        bulleted {
            item("Removing temporary files that are no longer needed")
            item("Deleting old project directories after migration")
            item("Cleaning up build artifacts or cache files")
            item("Removing configuration files that may conflict with new settings")
        }

        +"\u26a0\ufe0f WARNING: Use this tool with extreme caution. Deleted files cannot be recovered."
    }
) {
    /**
     * Arguments for deletion operations.
     *
     * @property path The absolute path of the file or directory to delete.
     */
    @Serializable
    public data class Args(
        @property:LLMDescription(
            "The absolute path of the file or directory to be permanently deleted. " +
                "Must be a complete and valid path to an existing file or directory. " +
                "Examples: '/project/logs/old.log' or '/tmp/cache-directory'. " +
                "If deleting a directory, all contents will be recursively removed. " +
                "The path must exist or the operation will fail."
        )
        public val path: String,
    )

    // Holds the entry as it was before deletion, so callers can still see what was removed.
    @Serializable
    public data class Result(val entry: FileSystemEntry) {
        /**
         * Wraps the rendered entry in a `deleted` tag.
         */
        public fun toXML(): String = xml { tag("deleted") { entry(entry) } }
        public fun toMarkdown(): String = markdown {
            h2("Deleted")
            entry(entry)
        }

        /**
         * Routes `toString` to the Markdown form, so both give identical output.
         */
        public fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    // Order matters here: all checks and the metadata read happen before `delete`, and any failed
    // validation stops execution with nothing removed.
    override suspend fun execute(args: Args): Result {
        val path = fs.fromAbsolutePathString(args.path)

        // A missing path fails here, before any parent lookup or metadata read.
        validate(fs.exists(path)) { "Parent directory does not exist: ${args.path}" }
        // If the provider returns null for the parent, validation fails, so such a path is never
        // deleted.
        val parent = validateNotNull(fs.parent(path)) { "Path ${args.path} has no parent directory" }
        val name = fs.name(path)

        // Metadata is read while the item still exists; after `delete` it could no longer describe
        // it.
        val metadata = validateNotNull(fs.metadata(path)) { "File does not exist, so nothing to delete: ${args.path}" }

        // Builds the result entry from the pre-deletion metadata.
        val entry = fs.buildFileSystemEntry(path, metadata)

        // The deletion target is rebuilt by joining the parent and the name rather than passing
        // `path` directly.
        val target = fs.joinPath(parent, name)
        fs.delete(target)

        return Result(entry)
    }

    // Ignores the JSON serializer and returns the Markdown rendering as the tool's string output.
    override fun encodeResultToString(result: Result, serializer: JSONSerializer): String = result.toMarkdown()

    /**
     * Companion object containing stable unique tool name within its feature.
     */
    public companion object {
        /**
         * Stable unique tool name within its feature.
         */
        public const val TOOL_NAME: String = "delete_path"
    }
}
