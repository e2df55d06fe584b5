/*
 * Deletes one file or directory through a read-write file system provider and exposes this as a
 * serializable agent tool. execute turns the absolute path string into a provider path, checks
 * that it exists and has a parent, and records a FileSystemEntry from its metadata. It then
 * deletes the path and returns the recorded entry. Result can show that entry as XML or Markdown,
 * and the tool encodes its result as Markdown.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.agents.core.tools.validate
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.koog.agents.ext.tool.file.model.FileSystemEntry
import ai.koog.agents.ext.tool.file.model.buildFileSystemEntry
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.koog.rag.base.files.FileSystemProvider
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Tool for deleting directories and files.
 */
public class DeleteTool<Path>(
    private val fs: FileSystemProvider.ReadWrite<Path>,
) : Tool<DeleteTool.Args, DeleteTool.Result>() {

    /**
     * The single argument is parsed with fromAbsolutePathString, so the string is expected to be
     * an absolute path.
     */
    @Serializable
    public data class Args(
        @LLMDescription("The absolute path of the file or directory to be permanently deleted. Must be a complete and valid path to an existing file or directory. Examples: '/project/logs/old.log' or '/tmp/cache-directory'. If deleting a directory, all contents will be recursively removed. The path must exist or the operation will fail.")
        val path: String,
    )

    @Serializable
    public data class Result(val entry: FileSystemEntry) {
        /**
         * The entry is wrapped in a "deleted" tag so the output names the operation that produced
         * it.
         */
        public fun toXML(): String = xml {
            tag("deleted") {
                entry(entry)
            }
        }

        public fun toMarkdown(): String = markdown {
            h2("Deleted")
            entry(entry)
        }

        public fun toStringDefault(): String = toMarkdown()

        /**
         * toString goes through toStringDefault, so printing a Result gives the same Markdown that
         * encodeResultToString returns.
         */
        public override fun toString(): String = toStringDefault()
    }

    public companion object {
        /**
         * The value given to name below, so the tool is known by this constant.
         */
        public const val TOOL_NAME: String = "delete_path"
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()
    override val resultSerializer: KSerializer<Result> = Result.serializer()

    override val name: String = TOOL_NAME

    /**
     * The model reads this text when choosing the tool, so it covers what the tool does and what
     * it does not do.
     */
    override val description: String = markdown {
        +"Permanently deletes a file or directory from the file system at the specified path."
        +"This tool removes files or entire directory structures from disk without moving them to any trash/recycle bin."
        +"It should be used when you need to clean up temporary files, remove unwanted content, or clear space."
        +"The tool accepts an absolute file system path (e.g., '/project/temp/old_file.txt') to identify what to delete."
        +"When deleting directories, all contained files and subdirectories will be recursively removed."
        +"This operation is permanent and cannot be undone - deleted content cannot be recovered."
        +"This tool does NOT:"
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

    override suspend fun execute(args: Args): Result {
        val path = fs.fromAbsolutePathString(args.path)

        validate(fs.exists(path)) { "Parent directory does not exist: ${args.path}" }

        // If fs.parent returns null, validateNotNull stops execution here, before any metadata is
        // read or anything is deleted.
        val parent = validateNotNull(fs.parent(path)) { "Path ${args.path} has no parent directory" }
        val name = fs.name(path)
        val metadata = validateNotNull(fs.metadata(path)) { "File does not exist, so nothing to delete: ${args.path}" }
        // The entry is built while the path still exists, because its metadata can no longer be
        // read once it is deleted.
        val entry = buildFileSystemEntry(fs, path, metadata)

        // The target is rebuilt from the parent and the name rather than passed as the original
        // path value.
        fs.delete(fs.joinPath(parent, name))

        return Result(entry)
    }

    /**
     * The encoded result is always the Markdown form; toXML is not used here.
     */
    override fun encodeResultToString(result: Result): String = result.toMarkdown()
}
