package ai.grazie.code.vcs.jvm

import java.io.IOException
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public abstract class JVMGitProviderBase {

    /**
     * Executes a Git command with the specified arguments in the given repository root.
     *
     * The command runs on the IO dispatcher using the provided [arguments] and
     * [repositoryRoot], then returns the standard output as a string with trailing
     * line breaks removed.
     *
     * @param arguments The command-line arguments to pass to the Git executable
     *                  (for example, `["status"]`, `["log", "--oneline"]`).
     * @param repositoryRoot The directory in which to execute the Git command.
     * @return Standard output of the Git command, with trailing newline characters
     *         removed.
     */
    protected suspend fun git(arguments: Array<String>, repositoryRoot: Path): String =
        withContext(Dispatchers.IO) {
            // Each argument goes to git as its own entry with no shell, so spaces or quotes need
            // no escaping.
            val process = ProcessBuilder(listOf("git") + arguments)
                .directory(repositoryRoot.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // Stdout is read to the end before waiting, because waiting first could leave git
            // blocked on a full output pipe.
            val output = process.inputStream.bufferedReader().use { it.readText() }
            val exitCode = process.waitFor()
            if (exitCode != 0) {
                throw GitExecutionException(arguments, exitCode)
            }
            // Only trailing CR and LF are stripped. Inner lines and trailing spaces stay.
            output.trimEnd('\n', '\r')
        }

    /**
     * Exception thrown when a Git command execution fails.
     *
     * This exception is raised during a Git process execution if the process
     * exits with a non-zero exit code, indicating an error. It captures the
     * details of the failed command and the exit code.
     */
    public class GitExecutionException(arguments: Array<String>, exitCode: Int) : IOException(buildString {
        appendLine("Error executing git process with args: ${arguments.joinToString(" ")}")
        appendLine("Exit code: $exitCode")
    })
}
