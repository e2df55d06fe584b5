package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.DeviceOS
import ai.grazie.code.exec.model.TerminalExecutionProvider
import java.nio.file.Path
import kotlin.time.Duration

/**
 * Runs a command line through a shell, given as the shell program and the flag that makes it run
 * the next argument as a command.
 */
public class JVMSpawnShellExecutionProvider(private val shell: List<String>) : TerminalExecutionProvider<Path> {
    override suspend fun execute(
        command: String,
        environment: Map<String, String>,
        path: Path?,
        timeout: Duration,
    ): TerminalExecutionProvider.ExecutionResult =
        JVMSpawnProcessExecutionProvider.execute(shell + command, environment, path, timeout)

    public companion object {
        /**
         * The platform's shell: cmd.exe on Windows, /bin/sh elsewhere.
         */
        public val DEFAULT: JVMSpawnShellExecutionProvider = JVMSpawnShellExecutionProvider(
            if (JVMDeviceMetadataProvider.os() == DeviceOS.WINDOWS) listOf("cmd.exe", "/C") else listOf("/bin/sh", "-c")
        )
    }
}
