package ai.grazie.code.agents.tools.registry.tools.filesystem

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.serialization.ToolResultStringSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Provides file system tools that AI Agent may invoke. */
object FileSystemTools {

    /**
     * A tool for listing the contents of a directory.
     *
     * The result is rendered as text: either an `<Error>` block or a `<Files>` block with one entry per line.
     */
    abstract class ListDirectory : Tool<ListDirectory.Args, ListDirectory.Result>() {

        /**
         * [Args] specify the arguments that will be passed to the tool.
         */
        @Serializable
        data class Args(
            val path: String
        ) : Tool.Args

        @Serializable
        data class Result(
            val error: String? = null,
            val files: List<String> = emptyList()
        ) : Tool.Result

        override val argsSerializer: KSerializer<Args> = Args.serializer()

        override val resultSerializer: KSerializer<Result> = ToolResultStringSerializer { value: Result ->
            buildString {
                // The leading blank line makes the opening tag start on its own line.
                appendLine()
                // An error wins over any listed files, which are then not rendered at all.
                if (value.error != null) {
                    appendLine("<Error>")
                    appendLine(value.error)
                    appendLine("</Error>")
                } else {
                    appendLine("<Files>")
                    // An empty list renders the opening and closing tags on consecutive lines.
                    value.files.forEach { file ->
                        appendLine(file)
                    }
                    appendLine("</Files>")
                }
                // Drop trailing whitespace so the text ends with exactly one line break
                setLength(trimEnd().length)
                appendLine()
            }
        }

        /**
         * Keep the parameter name equal to the Args property, since arguments are decoded by name
         * through argsSerializer.
         */
        override val descriptor: ToolDescriptor = ToolDescriptor(
            "list_directory",
            "Lists the contents of a directory.",
            listOf(
                ToolParameterDescriptor(
                    "path",
                    "The path to the directory to list",
                    ToolParameterType.String
                )
            ),
            emptyList()
        )
    }

    /**
     * A tool for reading the contents of a file.
     *
     * The result is rendered as text: either an `<Error>` block or a `<Content>` block.
     */
    abstract class ReadFile : Tool<ReadFile.Args, ReadFile.Result>() {

        @Serializable
        data class Args(
            val path: String
        ) : Tool.Args

        @Serializable
        data class Result(
            val error: String? = null,
            val content: String? = null
        ) : Tool.Result

        override val argsSerializer: KSerializer<Args> = Args.serializer()

        override val resultSerializer: KSerializer<Result> = ToolResultStringSerializer { value: Result ->
            buildString {
                appendLine()
                // When both fields are null, the text is only a single line break: the leading
                // blank line is trimmed away and one line break is re-added.
                if (value.error != null) {
                    appendLine("<Error>")
                    appendLine(value.error)
                    appendLine("</Error>")
                } else if (value.content != null) {
                    appendLine("<Content>")
                    appendLine(value.content)
                    appendLine("</Content>")
                }
                // Drop trailing whitespace so the text ends with exactly one line break
                setLength(trimEnd().length)
                appendLine()
            }
        }

        /**
         * Keep the parameter name equal to the Args property, since arguments are decoded by name
         * through argsSerializer.
         */
        override val descriptor: ToolDescriptor = ToolDescriptor(
            "read_file",
            "Reads the contents of a file.",
            listOf(
                ToolParameterDescriptor(
                    "path",
                    "The path to the file to read",
                    ToolParameterType.String
                )
            ),
            emptyList()
        )
    }
}
