/*
 * Builds, only when invoked, a log message showing the transformed tool result.
 */
package ai.grazie.code.exec.tools

internal class ExecuteInShellToolSummaryLog(private val transformed: ExecuteToolResult) : () -> String {

    override fun invoke(): String {
        return "Summarized output:\n $transformed"
    }
}
