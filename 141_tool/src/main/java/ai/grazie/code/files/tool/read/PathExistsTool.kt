/*
 * Answers whether a path exists for an agent tool call and describes what is found there. The
 * incoming path string is parsed by the read-only file system provider and passed to
 * FileSystemEntry.of. The outcome, possibly a null entry, is wrapped in Result. Result can be
 * emitted as JSON, XML or Markdown, and Markdown is also its default string form.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.model.FileSystemEntry
import ai.grazie.code.files.tool.model.prompt.entry
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

class PathExistsTool<Path>(private val fs: FileSystemProvider.ReadOnly<Path>) : Tool<PathExistsTool.Args, PathExistsTool.Result>() {
    @Serializable
    data class Args(
        val path: String,
    ) : Tool.Args

    @Serializable
    data class Result(
        val entry: FileSystemEntry?,
    ) : ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
        override val serializer: KSerializer<Result> = Result.serializer()

        /**
         * A null entry becomes an explicit does_not_exist tag, so the XML output is never empty.
         */
        override fun toXML(): String = xml {
            if (entry != null) entry(entry)
            else tag("does_not_exist")
        }

        override fun toMarkdown(): String = markdown {
            if (entry != null) {
                +"Exists"
                br()
                entry(entry)
            } else line { +"Does not exist" }
        }

        /**
         * The default string form reuses the Markdown rendering.
         */
        override fun toStringDefault(): String = toMarkdown()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()
    /**
     * Every instance shares the companion descriptor, so each one advertises the same name and the
     * single required path parameter.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): Result {
        // The argument is parsed as an absolute path string.
        val path = fs.fromAbsoluteString(args.path)
        // The entry may be null, and Result keeps that null so its renderers report the path as
        // absent.
        val entry = FileSystemEntry.of(path, fs)
        return Result(entry)
    }

    companion object {
        val descriptor = ToolDescriptor(
            name = "exists_path",
            description = markdown { +"Checks whether the given path exists and describes the entry found there" },
            requiredParameters = listOf(
                ToolParameterDescriptor("path", markdown { +"Absolute path to check" }, ToolParameterType.String),
            ),
        )
    }
}
