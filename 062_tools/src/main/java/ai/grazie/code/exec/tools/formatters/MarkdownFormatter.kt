/*
 * Renders an execution result as text by its kind: direct output passes through unchanged, while
 * summarised or truncated output is prefixed by a Markdown notice stating the full output's
 * length.
 */
package ai.grazie.code.exec.tools.formatters

import ai.grazie.code.exec.tools.ExecuteOutput

object MarkdownFormatter: OutputFormatter {
    override fun format(result: ExecuteOutput): String = when (result.kind) {
        ExecuteOutput.Kind.DIRECT -> result.content

        // The count is original.length, the full output, while content holds the summary;
        // trimIndent removes shared indentation and the outer blank lines.
        ExecuteOutput.Kind.SUMMARISED -> """
                ## COMMAND OUTPUT NOTICE
                This command produced a large output (${result.original.length} characters) that exceeded processing limits.
                A summary of the output is provided instead of the full results.
            
                ## OUTPUT SUMMARY

                """.trimIndent() + result.content

        // Same layout, but also warns that the middle of the output was omitted.
        ExecuteOutput.Kind.TRUNCATED -> """
                ## COMMAND OUTPUT NOTICE!
                This command produced an extremely large output (${result.original.length} characters) that exceeded processing limits.
                The middle portion has been truncated, and the beginning and ending sections have been summarized together.
                Note: This is not the full command output summary but a truncated version with a significant portion omitted.
            
                ## OUTPUT SUMMARY
            
                """.trimIndent() + result.content
    }
}
