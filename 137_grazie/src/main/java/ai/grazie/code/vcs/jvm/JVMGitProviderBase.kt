/*
 * Runs a git command through gitProcess on the IO dispatcher and returns its standard output as
 * text; a nonzero exit code becomes an IOException carrying the arguments, code and trimmed
 * output.
 */
package ai.grazie.code.vcs.jvm

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class JVMGitProviderBase {
    protected suspend fun git(arguments: Array<String>, repositoryRoot: File): String {
        val process = withContext(Dispatchers.IO) { gitProcess(arguments, repositoryRoot) }

        // Standard output is read to the end before waitFor, so a full pipe buffer cannot stall
        // the process while we wait on it.
        val output = withContext(Dispatchers.IO) { process.inputStream.bufferedReader(Charset.defaultCharset()).use(BufferedReader::readText) }
        val code = withContext(Dispatchers.IO) { process.waitFor() }

        if (code != 0) {
            throw IOException(
                buildString {
                    appendLine("Error executing process with args: ${arguments.toList()}")
                    appendLine("Exit code: $code")
                    val lines = output.trim().lines().map { it.trim() }

                    // Empty output still yields one empty line, so single() cannot fail here.
                    if (lines.size < 2) {
                        appendLine("Output: ${lines.single()}")
                    } else {
                        appendLine("Output:")
                        append(lines.joinToString("\n"))
                    }
                },
            )
        }

        return output
    }
}
