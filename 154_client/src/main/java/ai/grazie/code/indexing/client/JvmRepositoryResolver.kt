/*
 * Identifies the current repository by running `git remote get-url origin` in the given project
 * directory and returning the first line of its output, trimmed. A non-zero exit, empty output, a
 * timeout, a missing git executable, an I/O error or an interruption each becomes a
 * RuntimeException with a diagnostic message.
 */
package ai.grazie.code.indexing.client

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * projectDir is the git process's working directory, so the result depends on which repository
 * contains that directory.
 */
class JvmRepositoryResolver(
    private val projectDir: File,
) : RepositoryResolverProvider {

    companion object {
        private const val GIT_COMMAND = "git"
        private const val REMOTE_NAME = "origin"
        private const val TIMEOUT_SECONDS = 5L
    }

    override suspend fun repositoryId(): String {
        try {
            val command = listOf(
                GIT_COMMAND,
                "remote",
                "get-url",
                REMOTE_NAME
            )

            val processBuilder = ProcessBuilder(command)
                .directory(projectDir)
                .redirectErrorStream(false)

            println("Executing command: ${command.joinToString(" ")} in ${projectDir.absolutePath}")
            val process = processBuilder.start()

            val outputReader = BufferedReader(InputStreamReader(process.inputStream))
            // Only the first line of stdout is kept; readLine returns null when the process
            // printed nothing, which the isNullOrBlank check below rejects.
            val output = outputReader.readLine()

            val errorReader = BufferedReader(InputStreamReader(process.errorStream))
            val error = errorReader.readText()

            // waitFor returns false if the process is still running five seconds after this call.
            val finishedInTime = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)

            if (!finishedInTime) {
                process.destroyForcibly()
                throw RuntimeException("Git command '${command.joinToString(" ")}' timed out after $TIMEOUT_SECONDS seconds.")
            }

            val exitCode = process.exitValue()
            outputReader.close()
            errorReader.close()

            if (exitCode == 0) {
                if (output.isNullOrBlank()) {
                    throw RuntimeException("Git command succeeded but returned an empty URL for remote '$REMOTE_NAME'.")
                }
                return output.trim()
            } else {
                // ifBlank supplies a placeholder so the failure message never ends with an empty
                // error section.
                val errorDetails = error.ifBlank {
                    "(No error message from git stderr)"
                }
                throw RuntimeException("Git command failed with exit code $exitCode. Command: '${command.joinToString(" ")}'. Error: $errorDetails\nPossible reasons: Not a git repository, '$REMOTE_NAME' remote not configured, or git permissions issue.")
            }
        } catch (e: IOException) {
            // The JDK reports an executable it cannot launch with a "Cannot run program" message,
            // so this match produces a PATH hint instead of the generic I/O message.
            if (e.message?.contains("Cannot run program \"$GIT_COMMAND\"") == true) {
                throw RuntimeException("Failed to execute git command. Is '$GIT_COMMAND' installed and available in the system's PATH?", e)
            }
            throw RuntimeException("An I/O error occurred while executing git command.", e)
        } catch (e: InterruptedException) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for callers higher up the stack to see.
            Thread.currentThread().interrupt()
            throw RuntimeException("Thread interrupted while waiting for git command execution.", e)
        } catch (e: Exception) {
            // Everything else, including the exceptions thrown above, is wrapped here
            throw RuntimeException("An unexpected error occurred while fetching git remote URL.", e)
        }
    }
}
