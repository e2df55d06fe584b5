package ai.grazie.code.exec.tools.execute

import ai.grazie.code.exec.model.TerminalExecutionProvider
import kotlin.time.Duration

/**
 * Runs the command line that a tool was given, in a working directory of [Path], and reports what it did.
 */
interface ExecuteCommandFeature<Path> {
    suspend fun execute(
        command: String,
        environment: Map<String, String>,
        workingDirectory: Path,
        timeout: Duration,
    ): TerminalExecutionProvider.ExecutionResult
}
