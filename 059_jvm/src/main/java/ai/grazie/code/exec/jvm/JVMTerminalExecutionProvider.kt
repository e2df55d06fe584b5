package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.TerminalExecutionProvider
import kotlin.io.forEachLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public object JVMTerminalExecutionProvider : TerminalExecutionProvider {
    override suspend fun execute(vararg command: String): TerminalExecutionProvider.ExecutionResult {
        return withContext(SupervisorJob() + Dispatchers.IO) {
            val process: Process

            try {
                process = Runtime.getRuntime().exec(command)
            } catch (ex: Exception) {
                // A command that cannot be started yields exit code -1 with empty output and error
                // and the reason as its tool error, instead of throwing.
                return@withContext TerminalExecutionProvider.ExecutionResult(-1, "", "", ex.toString())
            }


            val output = StringBuilder()
            val error = StringBuilder()

            // Both streams are drained concurrently, because a pipe left unread can fill its
            // buffer and stall the process before waitFor returns.
            val outputReader = launch(Dispatchers.IO) {
                process.inputStream.reader().forEachLine {
                    println(it)
                    // Each line is echoed and collected with a "\n" appended, so collected text
                    // always ends with "\n" unless empty.
                    output.append(it).append("\n")
                }
            }

            val errorReader = launch(Dispatchers.IO) {
                process.errorStream.bufferedReader().forEachLine {
                    System.err.println(it)
                    error.append(it).append("\n")
                }
            }

            val exitCode = process.waitFor()

            // Let both readers drain the remaining stream contents before collecting them
            outputReader.join()
            errorReader.join()

            TerminalExecutionProvider.ExecutionResult(exitCode, output.toString(), error.toString())
        }
    }
}
