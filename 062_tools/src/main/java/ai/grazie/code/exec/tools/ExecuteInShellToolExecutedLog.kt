/*
 * Builds a log message only when invoked, naming the executed command and embedding the execution
 * result's string form.
 */
package ai.grazie.code.exec.tools

import ai.grazie.code.exec.model.TerminalExecutionProvider

internal class ExecuteInShellToolExecutedLog(
    private val args: ExecuteInShellTool.Args,
    private val result: TerminalExecutionProvider.ExecutionResult
) : () -> String {

    override fun invoke(): String {
        return "Executed command '${args.command}' with output: $result"
    }
}
