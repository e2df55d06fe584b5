/*
 * Explains a terminal command. It collects device details, terminal state and recent history,
 * packs them with the command text into a task call, and runs that call through the suspendable
 * task service. Each item the service emits is mapped to its content string.
 */
package ai.grazie.code.features.terminal

import ai.grazie.code.exec.model.DeviceMetadataProvider
import ai.grazie.code.exec.model.TerminalHistoryProvider
import ai.grazie.code.exec.model.TerminalMetadataProvider
import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.terminal.utils.historyForTasks
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.library.terminal.DeviceMetadata
import ai.grazie.model.task.library.terminal.TerminalHistory
import ai.grazie.model.task.library.terminal.TerminalMetadata
import ai.grazie.model.task.library.v2.terminal.TerminalExplainCommandTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TerminalExplainCommandFeature<Path>(
    private val device: DeviceMetadataProvider,
    private val history: TerminalHistoryProvider,
    private val metadata: TerminalMetadataProvider<Path>,
    private val executor: SuspendableTasksService,
    private val tag: TaskTag? = null,
) : AiCodeFeature {
    /**
     * The providers are queried on every call, so each explanation reflects the shell, directory
     * and history as they are at that moment.
     */
    suspend fun explain(text: String): Flow<String> {
        val deviceMeta = device.os().let { DeviceMetadata(it.display, device.architecture().display) }
        val terminal = metadata.let {
            // Path is generic, so the current directory and home directory are turned into strings
            // with toString before they are stored.
            TerminalMetadata(it.shell(), it.current().toString(), it.user(), it.userhome().toString())
        }
        val terminalHistory = TerminalHistory(history.historyForTasks(2))

        // Without a tag, the task's default call is built. With a tag, the same four values are
        // added under the task's schema keys and the call is addressed to the tagged task name.
        val params = if (tag == null) {
            TerminalExplainCommandTask.default(deviceMeta, terminal, terminalHistory, text)
        } else {
            TaskCall(TerminalExplainCommandTask.name.tag(tag), TaskParameters.build {
                add(TerminalExplainCommandTask.Schema.device, deviceMeta)
                add(TerminalExplainCommandTask.Schema.terminal, terminal)
                add(TerminalExplainCommandTask.Schema.history, terminalHistory)
                add(TerminalExplainCommandTask.Schema.command, text)
            })
        }

        return executor.execute(params).map { it.content }
    }
}
