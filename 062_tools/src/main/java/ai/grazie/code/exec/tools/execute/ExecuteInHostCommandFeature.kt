package ai.grazie.code.exec.tools.execute

import ai.grazie.code.exec.model.TerminalExecutionProvider
import kotlin.time.Duration

/**
 * Runs commands on this machine through [terminal], in a directory of the host's own paths.
 */
class ExecuteInHostCommandFeature<Path>(private val terminal: TerminalExecutionProvider<Path>) : ExecuteCommandFeature<Path> {
    override suspend fun execute(
        command: String,
        environment: Map<String, String>,
        workingDirectory: Path,
        timeout: Duration,
    ): TerminalExecutionProvider.ExecutionResult = terminal.execute(command, environment, workingDirectory, timeout)
}
