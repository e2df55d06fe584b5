/*
 * Exposes a tool that writes text to a file through a read-write file system provider and reports
 * the written file. Arguments are decoded into Args with argsSerializer. execute turns the
 * absolute path string into a provider path, writes the content as UTF-8 bytes, and then resolves
 * that path back into an entry. Result renders the entry as JSON, XML or Markdown.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

class WriteFileTool<Path>(
    private val write: FileSystemProvider.ReadWrite<Path>,
) : Tool<WriteFileTool.Args, WriteFileTool.Result>() {
    @Serializable
    public data class Args(
        val path: String,
        val content: String,
    ) : Tool.Args

    @Serializable
    public data class Result(
        val entry: FileSystemEntry.File,
    ) : ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
        override val serializer: KSerializer<Result> get() = serializer()

        override fun toXML(): String {
            return xml {
                tag("written") {
                    entry(entry)
                }
            }
        }

        override fun toMarkdown(): String {
            return markdown {
                h2("Written")

                entry(entry)
            }
        }

        /**
         * Plain-text output reuses the Markdown form.
         */
        override fun toStringDefault(): String {
            return toMarkdown()
        }
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * Every instance returns the one descriptor held by the companion object.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    companion object {
        /**
         * The parameter names must stay equal to the Args property names, because the arguments
         * arrive under these names and are decoded with Args.serializer().
         */
        val descriptor: ToolDescriptor = ToolDescriptor(
            "write_file",
            text { +"Writes the given text content to the file at the given absolute path." },
            listOf(
                ToolParameterDescriptor(
                    "path",
                    text { +"Absolute path of the file to write." },
                    ToolParameterType.String,
                ),
                ToolParameterDescriptor(
                    "content",
                    text { +"Text content to write into the file." },
                    ToolParameterType.String,
                ),
            ),
        )
    }

    override suspend fun execute(args: Args): Result {
        val systemPath = write.fromAbsoluteString(args.path)
        write.write(systemPath, args.content.encodeToByteArray())
        // The entry is resolved only after the write, so it describes the file as stored.
        // validateNotNull rejects a null lookup with the message below, and the cast requires the
        // path to resolve to a file.
        val entry = FileSystemEntry.of(systemPath, write).validateNotNull {
            "Failed to resolve written file at path: ${args.path}"
        } as FileSystemEntry.File

        return Result(entry)
    }
}
