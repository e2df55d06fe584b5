package ai.grazie.code.vcs.jvm

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Base class for Git providers.
 * Allows reusing generally-applicable functionality.
 */
public abstract class JVMGitProviderBase {
    protected suspend fun git(arguments: Array<String>, repositoryRoot: File): String {
        // The blocking process start, output read and wait all run on Dispatchers.IO.
        val process = withContext(Dispatchers.IO) {
            val process = ProcessBuilder("git", *arguments)
                .directory(repositoryRoot)
                .redirectErrorStream(true)
                .start()
            process
        }

        // Output is drained before waiting so a full pipe cannot block the process
        val output = withContext(Dispatchers.IO) {
            process.inputStream
                .bufferedReader(Charset.defaultCharset())
                .use(BufferedReader::readText)
        }
        val result = withContext(Dispatchers.IO) { process.waitFor() }
        // A non-zero exit throws with the arguments, exit code and trimmed output. Otherwise the
        // output is returned unchanged.
        if (result != 0) {
            throw IOException(buildString {
                appendLine("Error executing process with args: ${arguments.toList()}")
                appendLine("Exit code: $result")

                val outputLines = output.trim().lines().map(String::trim)
                // Empty output trims to one empty line, so single() always has exactly one element
                // here.
                if (outputLines.size < 2) {
                    appendLine("Output: ${outputLines.single()}")
                } else {
                    appendLine("Output:")
                    append(outputLines.joinToString("\n"))
                }
            })
        }

        return output
    }

    @JvmName("gitAt")
    protected suspend fun git(vararg arguments: String, repositoryRoot: Path): String =
        git(arrayOf(*arguments), repositoryRoot.toFile())
}

/**
 * Runs git with [arguments] in [repositoryRoot] as [JVMGitProviderBase] does, for code outside its
 * subclasses.
 */
public suspend fun git(arguments: Array<String>, repositoryRoot: Path): String = GitRunner.run(arguments, repositoryRoot.toFile())

private object GitRunner : JVMGitProviderBase() {
    suspend fun run(arguments: Array<String>, repositoryRoot: File): String = git(arguments, repositoryRoot)
}
