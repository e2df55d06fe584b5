package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.TerminalExecutionProvider
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.forEachLine
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs a command as a process, without a shell: the command line is split into the program and its
 * arguments on whitespace, where single or double quotes keep a part together.
 */
public object JVMSpawnProcessExecutionProvider : TerminalExecutionProvider<Path> {
    override suspend fun execute(
        command: String,
        environment: Map<String, String>,
        path: Path?,
        timeout: Duration,
    ): TerminalExecutionProvider.ExecutionResult = execute(splitCommandLine(command), environment, path, timeout)

    internal suspend fun execute(
        command: List<String>,
        environment: Map<String, String>,
        path: Path?,
        timeout: Duration,
    ): TerminalExecutionProvider.ExecutionResult = withContext(SupervisorJob() + Dispatchers.IO) {
        // A process that cannot be started is reported as exit code -1 with empty output
        val process = try {
            // The given variables are added to this JVM's, and a null path runs in its working
            // directory.
            ProcessBuilder(command).directory(path?.toFile()).apply { environment().putAll(environment) }.start()
        } catch (e: Exception) {
            return@withContext TerminalExecutionProvider.ExecutionResult(
                -1,
                "",
                "",
                e.toString()
            )
        }

        val stdOut = StringBuffer()
        val stdErr = StringBuffer()
        // Both streams are drained concurrently, so a full stdout or stderr pipe buffer cannot
        // stall the process before waitFor returns.
        // A process stopped on timeout closes its streams under the readers, which then end.
        val stdOutJob = launch(Dispatchers.IO) {
            runCatching {
                process.inputStream.reader().forEachLine {
                    // Every line, including the last, ends with a newline.
                    stdOut.append(it).append("\n")
                }
            }
        }
        val stdErrJob = launch(Dispatchers.IO) {
            runCatching {
                process.errorStream.bufferedReader().forEachLine {
                    stdErr.append(it).append("\n")
                }
            }
        }
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            // Children (e.g. of a shell) hold the output pipes open, so they are stopped too.
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly().waitFor()
            stdOutJob.join()
            stdErrJob.join()
            return@withContext TerminalExecutionProvider.ExecutionResult(
                -1, stdOut.toString(), stdErr.toString(), "Command timed out after $timeout"
            )
        }
        // Readers can still be consuming buffered output after exit, so the join ensures both
        // captures are complete.
        stdOutJob.join()
        stdErrJob.join()
        TerminalExecutionProvider.ExecutionResult(process.exitValue(), stdOut.toString(), stdErr.toString())
    }

    private fun splitCommandLine(command: String): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inPart = false
        for (c in command) {
            when {
                quote != null && c == quote -> quote = null
                quote != null -> current.append(c)
                c == '"' || c == '\'' -> { quote = c; inPart = true }
                c.isWhitespace() -> if (inPart) { parts += current.toString(); current.clear(); inPart = false }
                else -> { current.append(c); inPart = true }
            }
        }
        if (inPart) parts += current.toString()
        return parts
    }
}
