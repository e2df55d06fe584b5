/*
 * Runs a command as a child process and returns its exit code, standard output text and standard
 * error text.
 */
package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.TerminalExecutionProvider
import kotlin.concurrent.thread

public object JVMTerminalExecutionProvider : TerminalExecutionProvider {
    override fun execute(command: Array<String>): TerminalExecutionProvider.ExecutionResult {
        val process = Runtime.getRuntime().exec(command)

        var error = ""
        // Reading stderr on its own thread while stdout is read below keeps a full error pipe from
        // stalling the child, and the join makes sure error is set before it is returned.
        val errorReader = thread { error = process.errorStream.bufferedReader().use { it.readText() } }
        val output = process.inputStream.bufferedReader().use { it.readText() }
        errorReader.join()
        val exitCode = process.waitFor()

        return TerminalExecutionProvider.ExecutionResult(exitCode, output, error)
    }
}
