package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.TerminalExecutionProvider

public object JVMTerminalExecutionProvider : TerminalExecutionProvider {
    override fun execute(command: Array<String>): TerminalExecutionProvider.ExecutionResult {
        // The array form starts the first element as the program with the rest as arguments, with
        // no shell parsing.
        val process = Runtime.getRuntime().exec(command)

        val exitCode = process.waitFor()
        val output = process.inputStream.bufferedReader().readText()
        val error = process.errorStream.bufferedReader().readText()

        return TerminalExecutionProvider.ExecutionResult(exitCode, output, error)
    }
}
