/*
 * Pairs a terminal execution result with the text to show for it and a kind tag saying whether
 * that text is the raw output, a summary or a truncated summary. All string forms go through
 * toMarkdown, since toString calls toStringDefault, which calls toMarkdown. The serializer
 * property supplies the generated kotlinx serializer for JSON encoding.
 */
package ai.grazie.code.exec.tools

import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.code.prompt.markdown.markdown
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Result of executing a command.
 * This class implements ToolResult, ToMarkdown, and JSONSerializable interfaces.
 */
@Serializable
public data class ExecuteToolResult(
    public val result: TerminalExecutionProvider.ExecutionResult,
    public val content: String,
    public val kind: Kind,
) : ToolResult, ToolResult.ToMarkdown, ToolResult.JSONSerializable<ExecuteToolResult> {
    /**
     * Kind of result.
     */
    @Serializable
    public enum class Kind {
        /** The result is the original one */
        DIRECT,
        /** The result has been summarised */
        SUMMARISED,
        /** The result summary has been truncated */
        TRUNCATED,
    }

    /**
     * DIRECT returns content unchanged. The other two kinds put content in a code block under a
     * notice about reduced output, and differ only in the notice text.
     */
    override fun toMarkdown(): String {
        return when (kind) {
            Kind.DIRECT -> content
            Kind.SUMMARISED -> markdown {
                h2("COMMAND OUTPUT NOTICE")
                +"This command produced a large output that exceeded processing limits."
                +"A summary of the output is provided below."

                h2("OUTPUT SUMMARY")
                codeblock(content)
            }

            Kind.TRUNCATED -> markdown {
                h2("COMMAND OUTPUT NOTICE")
                +"This command produced a large output that exceeded processing limits."
                +"The middle portion has been truncated, and the beginning and ending sections have been summarized together."
                +"Note: This is not the full command output summary but a truncated version with a significant portion omitted."

                h2("OUTPUT SUMMARY")
                codeblock(content)
            }
        }
    }

    /**
     * The getter calls the plugin-generated serializer() for this class each time it is read.
     */
    override val serializer: KSerializer<ExecuteToolResult> get() = serializer()

    override fun toStringDefault(): String {
        return toMarkdown()
    }

    override fun toString(): String {
        return toStringDefault()
    }
}
