/*
 * Builds a deferred message that reports an executed command and its result.
 */
package ai.grazie.code.exec.tools

import ai.grazie.code.exec.model.TerminalExecutionProvider

internal fun ExecuteInProcessToolExecutedCommandMessage(
    args: ExecuteInProcessTool.Args,
    result: TerminalExecutionProvider.ExecutionResult
): () -> String =
    object : () -> String {
        override fun invoke(): String {
            // The text is built only when invoked, using the result's string form.
            return "Executed command '${args.command}' with output: $result"
        }
    }
