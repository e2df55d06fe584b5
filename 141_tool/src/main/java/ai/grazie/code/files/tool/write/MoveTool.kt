/*
 * Moves a file or directory through a read-write file system provider and reports both ends of the
 * move. Execution turns two absolute path strings into provider paths and checks that the source
 * exists. It then performs the move and checks that the target exists, wrapping both entries in a
 * result. That result can render itself as JSON, XML or Markdown. The companion descriptor names
 * the tool and declares its two required string parameters.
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

public class MoveTool<Path : Any>(private val fs: FileSystemProvider.ReadWrite<Path>) : Tool<MoveTool.Args, MoveTool.Result>() {
    /**
     * Field names match the descriptor's parameter names, because kotlinx serialization uses them
     * as JSON keys.
     */
    @Serializable
    public data class Args(
        val source_path: String,
        val target_path: String,
    ) : Tool.Args

    @Serializable
    public data class Result(
        val source: FileSystemEntry,
        val target: FileSystemEntry
    ) : ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
        override val serializer: KSerializer<Result> get() = Result.serializer()

        override fun toXML(): String {
            return xml {
                tag("moved") {
                    tag("source") {
                        entry(source)
                    }
                    tag("target") {
                        entry(target)
                    }
                }
            }
        }

        override fun toMarkdown(): String {
            return markdown {
                h2("Moved")
                h3("Source")
                // The label selects the Result's own property rather than any like-named member of
                // the builder receiver.
                entry(this@Result.source)
                h3("Target")
                entry(this@Result.target)
            }
        }

        /**
         * The plain text form reuses the Markdown rendering.
         */
        override fun toStringDefault(): String = toMarkdown()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override suspend fun execute(args: Args): Result {
        val sourcePath = fs.fromAbsoluteString(args.source_path)
        // The source entry is read before the move, so the result describes the source as it was;
        // the lambda supplies the message used when no entry exists at that path.
        val sourceEntry = FileSystemEntry.of(sourcePath, fs).validateNotNull {
            "${args.source_path} not found."
        }

        val targetPath = fs.fromAbsoluteString(args.target_path)
        fs.move(sourcePath, targetPath)

        // Reading the target again after the move confirms that something now exists at
        // target_path.
        val targetEntry = FileSystemEntry.of(targetPath, fs).validateNotNull {
            "Command result validation failed. Target not found for `move ${args.source_path} ${args.target_path}`"
        }

        return Result(sourceEntry, targetEntry)
    }

    /**
     * Points at the companion's descriptor so the tool description is available without an
     * instance.
     */
    public override val descriptor: ToolDescriptor = Companion.descriptor

    public companion object {
        /**
         * Renaming a parameter here without renaming the matching Args field would break argument
         * decoding.
         */
        public val descriptor: ToolDescriptor = ToolDescriptor(
            name = "move_path",
            description = text {
                text("Move a file or directory")
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "source_path",
                    description = text {
                        text("Absolute path to the file/directory to be moved")
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "target_path",
                    description = text {
                        text("Absolute path to where source_path will be moved")
                    },
                    type = ToolParameterType.String
                ),
            )
        )
    }
}
