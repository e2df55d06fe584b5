/*
 * Formats the report of a finished command, quoting its command argument and appending the output
 * string unchanged.
 */
package ai.grazie.code.exec.tools

internal class ExecuteProcessResultMessage(
    private val args: ExecuteCodeTools.ExecuteProcessTool.Args,
    private val result: String,
) : () -> String {
    override operator fun invoke(): String =
        "Executed command '${args.command}' with output: $result"
}
