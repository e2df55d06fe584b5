/*
 * Runs a git command in the given repository directory on the IO dispatcher and returns its
 * combined output, or throws an IOException listing the arguments, exit code and output.
 */
package ai.grazie.code.vcs.jvm

import java.io.IOException
import java.nio.charset.Charset
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal abstract class JVMGitProviderBase {
    protected suspend fun git(vararg arguments: String, repositoryRoot: Path): String {
        // stderr is merged into stdout so error output ends up in the message below
        val process = withContext(Dispatchers.IO) {
            ProcessBuilder("git", *arguments)
                .directory(repositoryRoot.toFile())
                .redirectErrorStream(true)
                .start()
        }

        // The output is read to the end before waiting for exit, so the process never stalls on a
        // full pipe.
        val output = withContext(Dispatchers.IO) {
            process.inputStream.bufferedReader(Charset.defaultCharset()).use { it.readText() }
        }

        val exitCode = withContext(Dispatchers.IO) { process.waitFor() }

        if (exitCode == 0) { return output }

        val errorMessage = buildString {
            appendLine("Error executing process with args: ${arguments.toList()}")
            appendLine("Exit code: $exitCode")

            val lines: List<String> = output.trim().lines().map { it.trim() }

            // lines() always yields at least one element, so single() cannot fail; empty output
            // gives "Output: ".
            if (lines.size < 2) {
                appendLine("Output: ${lines.single()}")
            } else {
                appendLine("Output:")
                append(lines.joinToString("\n"))
            }
        }

        throw IOException(errorMessage)
    }
}
