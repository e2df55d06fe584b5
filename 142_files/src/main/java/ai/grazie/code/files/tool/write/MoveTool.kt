/*
 * Exposes moving a file or directory as an agent tool over a read-write file-system provider,
 * taking two absolute path strings and reporting the entry before and after the move. execute
 * resolves the source and requires that it exists, records it as an entry, moves it, then requires
 * that something exists at the target and records that too. The resulting pair is sent back as
 * markdown through encodeResultToString, and an XML rendering is also available. Args defines the
 * snake_case JSON fields the caller fills in.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.model.FileSystemEntry
import ai.koog.rag.base.files.model.buildFileSystemEntry
import ai.koog.serialization.JSONSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Path is the provider's own path type; the tool only builds it from strings through
 * fs.fromAbsolutePathString, so the accepted path syntax is whatever the provider parses.
 */
public class MoveTool<Path>(
    private val fs: FileSystemProvider.ReadWrite<Path>,
) : Tool<MoveTool.Args, MoveTool.Result>(
    argsSerializer = Args.serializer(),
    resultSerializer = Result.serializer(),
    name = TOOL_NAME,
    description = markdown {
        + "Moves a file or directory from the source path to the target path."
        + "This tool relocates files or directories within the file system, changing their location while preserving content."
        + "It should be used when you need to reorganize file structures, rename files, or change their directory location."
        + "The tool accepts absolute file system paths for both source and destination locations."
        + "When moving directories, all nested content (files and subdirectories) are automatically included in the move operation."
        + "This is a cut-and-paste operation, not copy-and-paste - the original location will no longer contain the moved items."
        + "This tool does NOT:"
        bulleted {
            + "Create copies of the files or directories - it relocates the original"
            + "Merge directories - if the target directory exists, behavior depends on the file system"
            + "Handle collisions - if a file already exists at the target path, it may be overwritten without warning"
            + "Move across different file systems or storage drives (in some implementations)"
        }
        + "Example scenarios for using this tool:"
        bulleted {
            + "Renaming a file by moving it to a new path with a different name"
            + "Reorganizing project structure by moving files or directories to new locations"
            + "Moving completed work to archive directories"
            + "Relocating configuration files to standard system locations"
        }
    },
) {
    public companion object {
        /**
         * This is the name under which the tool is registered and invoked, so changing it changes
         * what callers must send.
         */
        public const val TOOL_NAME: String = "move_path"
    }

    override suspend fun execute(args: Args): Result {
        val sourcePath = fs.fromAbsolutePathString(args.sourcePath)
        // The source entry is built before the move because the source path no longer exists
        // afterwards; a missing source fails here before anything on disk changes.
        val sourcePathMetadata = validateNotNull(fs.metadata(sourcePath)) {
            "Source path does not exist: ${args.sourcePath}"
        }
        val sourceEntry = buildFileSystemEntry(fs, sourcePath, sourcePathMetadata)

        val targetPath = fs.fromAbsolutePathString(args.targetPath)
        // There is no try/catch, so any exception from the provider's move leaves execute
        // unchanged; there is no check for an existing target here, so collision handling is
        // entirely the provider's.
        fs.move(sourcePath, targetPath)

        // Reading metadata again confirms the move produced something at the target; a null result
        // fails the call even though the source may already have been moved.
        val targetPathMetadata = validateNotNull(fs.metadata(targetPath)) {
            "Target path does not exist after move: ${args.targetPath}"
        }
        val targetEntry = buildFileSystemEntry(fs, targetPath, targetPathMetadata)

        return Result(
            sourceEntry,
            targetEntry
        )
    }

    // The JSON serializer is ignored, so the caller receives markdown with a Moved heading and
    // Source and Target subsections, not JSON.
    override fun encodeResultToString(result: Result, serializer: JSONSerializer): String = result.toMarkdown()

    @Serializable
    data class Result(
        val source: FileSystemEntry,
        val target: FileSystemEntry,
    ) {
        // Renders the same two entries as toMarkdown, nested in moved, source and target tags;
        // encodeResultToString does not use it.
        fun toXML() = xml {
            tag("moved") {
                tag("source") {
                    entry(source)
                }
                tag("target") {
                    entry(target)
                }
            }
        }

        fun toMarkdown(): String = markdown {
            h2("Moved")
            h3("Source")
            entry(source)
            h3("Target")
            entry(target)
        }

        fun toStringDefault(): String = toMarkdown()

        // toString goes through toStringDefault to the markdown form, so logging a Result shows
        // the same text the caller receives.
        override fun toString(): String = toStringDefault()
    }

    @Serializable
    public data class Args(
        @SerialName("source_path")
        @property:LLMDescription(
            "The current absolute path of the file or directory to be moved. " +
                    "Must be a complete and valid path to an existing file or directory. " +
                    "Examples: '/project/old-name.txt' or '/project/src/deprecated-folder'. " +
                    "The source must exist or the operation will fail.",
        )
        val sourcePath: String,
        @SerialName("target_path")
        @property:LLMDescription(
            "The destination absolute path where the file or directory should be moved to. " +
                    "Must be a complete and valid path within the current file system. " +
                    "Examples: '/project/new-name.txt' or '/project/src/updated-folder'. " +
                    "Parent directories in the target path must exist, or the operation will fail. " +
                    "If moving a file and a file already exists at the target path, it may be overwritten depending on implementation.",
        )
        val targetPath: String,
    )
}
