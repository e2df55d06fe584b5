package ai.grazie.code.exec.model

import kotlinx.serialization.Serializable
import kotlin.time.Duration

/**
 * Abstraction for running commands in a terminal.
 */
interface TerminalExecutionProvider<Path> {
    /**
     * Executes a shell command in the terminal.
     * @param command The command to execute.
     * @param environment Environment variables for the command.
     * @param path The working directory, or null for the default one.
     * @param timeout How long the command may run.
     * @return The exit code, stdout, stderr and any tool error of the execution.
     */
    suspend fun execute(
        command: String,
        environment: Map<String, String>,
        path: Path? = null,
        timeout: Duration,
    ): ExecutionResult

    /**
     * Providers may omit toolError, so a result needs only code, stdout and stderr; as a data
     * class, results compare by value and support copy().
     */
    @Serializable
    data class ExecutionResult(
        val code: Int,
        val stdout: String,
        @Suppress("unused")
        val stderr: String,
        val toolError: String = "",
    ) {
        companion object {
            /**
             * A result for a command that did not run: exit code -1 and the reason as the tool error.
             */
            fun Internal(message: String): ExecutionResult = ExecutionResult(-1, "", "", message)
        }
    }
}
