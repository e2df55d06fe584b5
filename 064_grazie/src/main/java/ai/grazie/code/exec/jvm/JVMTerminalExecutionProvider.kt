package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.TerminalExecutionProvider
import java.nio.file.Path
import kotlin.io.forEachLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public object JVMTerminalExecutionProvider : TerminalExecutionProvider<Path> {
    override suspend fun execute(
        command: Array<String>,
        path: Path?
    ): TerminalExecutionProvider.ExecutionResult = withContext(SupervisorJob() + Dispatchers.IO) {
        // A process that cannot be started is reported as exit code -1 with empty output
        val process = try {
            // A null environment inherits this JVM's variables, and a null path runs in its
            // working directory.
            Runtime.getRuntime().exec(command, null, path?.toFile())
        } catch (e: Exception) {
            return@withContext TerminalExecutionProvider.ExecutionResult(
                -1,
                "",
                ""
            )
        }

        val stdOut = StringBuilder()
        val stdErr = StringBuilder()
        // Both streams are drained concurrently, so a full stdout or stderr pipe buffer cannot
        // stall the process before waitFor returns.
        val stdOutJob = launch(Dispatchers.IO) {
            process.inputStream.reader().forEachLine {
                println(it)
                // Every line, including the last, ends with a newline.
                stdOut.append(it).append("\n")
            }
        }
        val stdErrJob = launch(Dispatchers.IO) {
            process.errorStream.bufferedReader().forEachLine {
                System.err.println(it)
                stdErr.append(it).append("\n")
            }
        }
        val exitCode = process.waitFor()
        // Readers can still be consuming buffered output after exit, so the join ensures both
        // captures are complete.
        stdOutJob.join()
        stdErrJob.join()
        TerminalExecutionProvider.ExecutionResult(exitCode, stdOut.toString(), stdErr.toString())
    }
}
