/*
 * Wraps a transformed tool result in a deferred message labelled as summarized output.
 */
package ai.grazie.code.exec.tools

internal fun ExecuteInProcessToolSummaryMessage(transformed: ExecuteToolResult): () -> String =
    object : () -> String {
        override fun invoke(): String {
            return "Summarized output:\n $transformed"
        }
    }
