/*
 * Checks whether a path exists through a read-only file-system provider and reports the answer as
 * XML or Markdown. execute turns the argument string into the provider's path type and asks for
 * its metadata. When metadata is present, it builds an entry from it and wraps that entry in
 * Result; otherwise the entry is null. Result renders a present entry through the shared entry
 * helper, or a "does not exist" marker when the entry is null. The text sent back as the tool
 * result is always the Markdown form.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.koog.agents.ext.tool.file.model.FileSystemEntry
import ai.koog.agents.ext.tool.file.model.buildFileSystemEntry
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.koog.rag.base.files.FileSystemProvider
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Generic over the provider's path type, so any FileSystemProvider.ReadOnly implementation can
 * back the tool.
 */
public class PathExistsTool<Path>(
    private val fs: FileSystemProvider.ReadOnly<Path>,
) : Tool<PathExistsTool.Args, PathExistsTool.Result>() {

    /**
     * A null entry is the only sign of a missing path, and both renderers branch on it.
     */
    @Serializable
    public data class Result(
        public val entry: FileSystemEntry?,
    ) {
        public fun toXML(): String = xml {
            if (entry != null) {
                entry(entry)
            } else {
                // A missing path is shown as an empty does_not_exist tag instead of an entry
                // element.
                tag("does_not_exist")
            }
        }

        public fun toMarkdown(): String = markdown {
            if (entry != null) {
                +"Exists"
                newline()
                entry(entry)
            } else {
                line {
                    text("Does ")
                    bold("not")
                    text(" exist")
                }
            }
        }

        /**
         * toString delegates here, so changing this format also changes toString.
         */
        public fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    public companion object {
        /**
         * Public constant so callers can refer to the tool by name; name below reuses it.
         */
        public const val TOOL_NAME: String = "exists_path"
    }

    @Serializable
    public data class Args(
        @LLMDescription("The absolute file system path to check for existence. Must be a complete path including filename if checking a file. Examples: '/home/user/document.txt', '/usr/local/bin'")
        public val path: String,
    )

    override val argsSerializer: KSerializer<Args>
        get() = Args.serializer()

    override val resultSerializer: KSerializer<Result>
        get() = Result.serializer()

    override val name: String = TOOL_NAME

    override val description: String = markdown {
        +"Checks if a file or directory exists at the specified path and returns a clear status."
        +"This tool verifies the existence of files and directories in the file system."
        +"It should be used when you need to confirm a path exists to recover from errors due to non-existent paths."
        +"The tool accepts absolute file system paths (e.g., '/home/user/file.txt') and returns a result indicating existence."
        +"This tool does NOT:"
        bulleted {
            item("Create files or directories")
            item("Modify file permissions")
            item("Return file contents")
            item("Accept relative paths without context")
        }
        +"Example scenarios for using this tool:"
        bulleted {
            item("Validating a file or directory exists before attempting to read it")
            item("Confirming a script or executable is present before running it")
            item("Verifying a file or directory is not deleted or moved during execution")
        }
    }

    override suspend fun execute(args: Args): Result {
        // The raw argument string is converted to the provider's path type before any lookup.
        val path = fs.fromAbsolutePathString(args.path)
        // Null metadata makes the result Result(null), which renders as "Does not exist".
        val metadata = fs.metadata(path)
        return Result(
            metadata?.let { buildFileSystemEntry(fs, path, it) }
        )
    }

    /**
     * Result encoding uses the Markdown form, the same text toString returns.
     */
    override fun encodeResultToString(result: Result): String = result.toMarkdown()

}
