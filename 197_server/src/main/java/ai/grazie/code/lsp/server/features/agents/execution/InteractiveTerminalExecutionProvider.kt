/*
 * Runs agent-requested shell commands only after a permission check. A command with no shell
 * control characters, whose first word is in the context's white list, runs straight away. Any
 * other command is sent to the client, which has 20 seconds to allow it and may also ask for its
 * first word to be white-listed. Failures to get permission, refusals and execution failures all
 * come back as internal error results. Permitted commands go to the platform shell through the JVM
 * spawn provider.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.exec.jvm.JVMDeviceMetadataProvider
import ai.grazie.code.exec.jvm.JVMSpawnProcessExecutionProvider
import ai.grazie.code.exec.model.DeviceOS
import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.code.lsp.server.features.CommandExecutionPermissionRequestParams
import ai.grazie.code.lsp.server.features.agents.ClientInteractionContext
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import kotlinx.coroutines.withTimeout
import java.nio.file.Path
import kotlin.time.Duration

class InteractiveTerminalExecutionProvider(
    private val clientInteractionContext: ClientInteractionContext
) : TerminalExecutionProvider<Path> {

    override suspend fun execute(
        command: String,
        environment: Map<String, String>,
        path: Path?,
        timeout: Duration
    ): TerminalExecutionProvider.ExecutionResult {
        // "git status" has no control characters and is keyed as "git", but "git status; rm x"
        // contains ';', so the client is always asked even when "git" is listed.
        val isCommandWhiteListed = command.none { it in SHELL_CONTROL_CHARS } &&
            clientInteractionContext.whiteListedCommands.contains(getCommandForWhiteList(command))
        var shouldCommandBeWhiteListed = false
        // A white-listed program without shell separators or substitutions runs without asking the client.
        var isPermitted = isCommandWhiteListed

        if (!isCommandWhiteListed) {
            try {
                val (clientRequester, chatId) = clientInteractionContext.clientRequester to clientInteractionContext.chatId
                val params = CommandExecutionPermissionRequestParams(chatId.toString(), command)

                // If the client gives no reply within 20000 ms, withTimeout throws, and the catch
                // below turns that into an error result.
                val permissionResponse = withTimeout(CLIENT_REQUEST_TIMEOUT_MS) {
                    clientRequester.executionResult(params)
                }

                isPermitted = permissionResponse.isPermitted
                shouldCommandBeWhiteListed = permissionResponse.isCommandWhiteListed
            } catch (e: Exception) {
                logger.error { "Error during client command validation for `$command`: ${e.message}" }
                return createExecutionResultError("Failed to receive permissions from client.")
            }
        }

        // Only a permitted command the client asked to white-list is added, and add returns false
        // when that first word is already listed, so nothing is logged then.
        if (isPermitted && shouldCommandBeWhiteListed) {
            val commandForWhiteList = getCommandForWhiteList(command)
            if (clientInteractionContext.whiteListedCommands.add(commandForWhiteList)) {
                logger.info { "Command $commandForWhiteList was added to white list." }
            }
        }

        if (!isPermitted) {
            return createExecutionResultError("Execution was not permitted by client.")
        }

        return try {
            // On an UNKNOWN OS, error throws IllegalStateException, which the catch below reports
            // as an execution failure.
            val (shell, commandFlag) = when (os) {
                DeviceOS.WINDOWS -> "cmd.exe" to "/C"
                DeviceOS.MAC_OS, DeviceOS.LINUX, DeviceOS.UNIX -> "/bin/sh" to "-c"
                DeviceOS.UNKNOWN -> error("Unknown OS")
            }

            // The command goes to the shell as one argument, so its own quotes stay as written.
            JVMSpawnProcessExecutionProvider.execute(listOf(shell, commandFlag, command), environment, path, timeout)
        } catch (e: Exception) {
            logger.error { "Execution failed for `$command`: ${e.message}" }
            createExecutionResultError("Execution failed: ${e.message}")
        }
    }

    // The first word of the trimmed command is what gets white-listed.
    private fun getCommandForWhiteList(command: String): String {
        // "  npm install x" gives "npm", and a command without a space gives the whole trimmed
        // string.
        return command.trim().substringBefore(' ')
    }

    private fun createExecutionResultError(errorMessage: String): TerminalExecutionProvider.ExecutionResult {
        return TerminalExecutionProvider.ExecutionResult.Internal(errorMessage)
    }

    companion object {
        private val logger = LoggerFactory.create(InteractiveTerminalExecutionProvider::class)
        private val os = JVMDeviceMetadataProvider.os()
        private const val CLIENT_REQUEST_TIMEOUT_MS = 20000L
        /**
         * A command containing any of these characters never runs without asking, whatever its
         * first word.
         */
        private const val SHELL_CONTROL_CHARS = ";&|`\$<>()\n\r"
    }
}
