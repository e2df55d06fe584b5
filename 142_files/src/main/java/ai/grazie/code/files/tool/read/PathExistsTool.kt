/*
 * Answers an agent tool call asking whether an absolute path exists, using a read-only file system
 * provider. The caller's arguments are decoded into Args through argsSerializer. execute turns the
 * path string into a provider path, looks up a FileSystemEntry and wraps the nullable entry in
 * Result. Result renders that entry as JSON, XML or Markdown, and treats null as a missing path.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.entry
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

public class PathExistsTool<Path: Any>(private val fs: FileSystemProvider.ReadOnly<Path>) : Tool<PathExistsTool.Args, PathExistsTool.Result>() {
    public companion object {
        /**
         * Kept in the companion so the tool's name, description and single required "path" string
         * parameter can be read without an instance; the instance property below points at this
         * same object.
         */
        public val descriptor: ToolDescriptor = ToolDescriptor(
            name = "exists_path",
            description = markdown {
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
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = markdown {
                        +"Absolute path to the file or directory to check"
                    },
                    type = ToolParameterType.String
                ),

                )
        )
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()
    override val descriptor: ToolDescriptor = Companion.descriptor

    /**
     * The field name "path" matches the required parameter declared in the descriptor, which the
     * argument decoding relies on.
     */
    @Serializable
    public data class Args(public val path: String) : Tool.Args

    @Serializable
    public data class Result(val entry: FileSystemEntry?)
        : ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
        override val serializer: KSerializer<Result>
            get() = serializer()

        override fun toXML(): String = xml {
            // A null entry yields a does_not_exist tag instead of entry details, so XML readers
            // detect absence by that tag name.
            if (entry != null) entry(entry) else tag("does_not_exist")
        }

        override fun toMarkdown(): String = markdown {
            if (entry != null) {
                +"Exists"
                br()

                entry(entry)
            } else {
                line { +"Does not exist" }
            }
        }

        /**
         * Plain string output reuses the Markdown form, for example "Exists", a line break, then
         * the entry.
         */
        override fun toStringDefault(): String = toMarkdown()
    }

    override suspend fun execute(args: Args): Result {
        // How the absolute string is parsed, and which formats it accepts, is decided by the
        // provider's fromAbsoluteString.
        val path = fs.fromAbsoluteString(args.path)

        // The lookup result is passed on unchanged, so files and directories are not told apart
        // here.
        val entry = FileSystemEntry.Companion.of(path, fs)

        return Result(entry)
    }
}
