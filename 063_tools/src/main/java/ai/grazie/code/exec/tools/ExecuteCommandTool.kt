/*
 * Exposes a terminal provider to agents as a tool that runs one command string and turns its
 * outcome into text. The descriptor advertises one required "command" parameter. The execute
 * method splits that string into arguments, runs them, and maps the exit code to a success or
 * error message.
 */
package ai.grazie.code.exec.tools

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.exec.model.TerminalExecutionProvider
import kotlinx.serialization.Serializable

internal class ExecuteCommandTool(
    private val terminal: TerminalExecutionProvider
) : Tool<ExecuteCommandTool.Args, Tool.StringResult>() {
    @Serializable
    data class Args(val command: String) : Tool.Args

    override val argsSerializer = Args.serializer()

    override val resultSerializer = StringResult.serializer()

    override val descriptor = ToolDescriptor(
        name = "execute-command",
        description = "Executes a command in terminal",
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "command",
                description = "Command to execute (will be split by spaces)",
                type = ToolParameterType.String
            )
        )
    )

    override suspend fun execute(args: Args): StringResult = try {
        // Splitting on single spaces keeps no quoted groups together, and doubled spaces yield
        // empty arguments, e.g. "ls  -la" becomes ["ls", "", "-la"].
        val result = terminal.execute(*args.command.split(" ").toTypedArray())

        // A zero exit code means success. Otherwise the error stream is shown, or the output if
        // the error stream is empty, e.g. "Error executing command (code 2): ...".
        if (result.code == 0) StringResult(result.output.ifEmpty { "Command executed successfully with no output" })
        else StringResult("Error executing command (code ${result.code}): ${result.error.ifEmpty { result.output }}")
    } catch (e: Exception) {
        StringResult("Failed to execute command: ${e.message}")
    }
}
