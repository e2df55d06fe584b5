/*
 * Suggests a fix for a failed terminal command. For an error entry, it collects device and
 * terminal details and wraps the entry's command, output, error and code into a task call. It then
 * streams the content of each item the task service returns.
 */
package ai.grazie.code.features.terminal

import ai.grazie.code.exec.model.DeviceMetadataProvider
import ai.grazie.code.exec.model.TerminalHistoryProvider
import ai.grazie.code.exec.model.TerminalMetadataProvider
import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.library.terminal.DeviceMetadata
import ai.grazie.model.task.library.terminal.TerminalHistory
import ai.grazie.model.task.library.terminal.TerminalMetadata
import ai.grazie.model.task.library.v2.terminal.TerminalFixCommandTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

class TerminalFixCommandFeature<Path>(
    private val device: DeviceMetadataProvider,
    private val metadata: TerminalMetadataProvider<Path>,
    private val executor: SuspendableTasksService,
    private val tag: TaskTag? = null,
) : AiCodeFeature {
    suspend fun fix(entry: TerminalHistoryProvider.HistoryEntry): Flow<String> {
        // Entries not flagged as errors yield an empty flow, so no provider is queried and no task
        // is executed.
        if (!entry.isError) return emptyFlow()

        val deviceMeta = device.os().let { DeviceMetadata(it.display, device.architecture().display) }
        val terminal = metadata.let {
            TerminalMetadata(it.shell(), it.current().toString(), it.user(), it.userhome().toString())
        }

        // Only this single entry is sent, because no history provider is used here.
        val historyEntry = TerminalHistory.HistoryEntry(
            entry.command, entry.output, entry.error, entry.code
        )

        // A null tag selects the task's default call. Otherwise the three values go under schema
        // keys, with the entry under the command key, and the call targets the tagged task name.
        val params = if (tag == null) {
            TerminalFixCommandTask.default(deviceMeta, terminal, historyEntry)
        } else {
            TaskCall(TerminalFixCommandTask.name.tag(tag), TaskParameters.build {
                add(TerminalFixCommandTask.Schema.device, deviceMeta)
                add(TerminalFixCommandTask.Schema.terminal, terminal)
                add(TerminalFixCommandTask.Schema.command, historyEntry)
            })
        }

        return executor.execute(params).map { it.content }
    }
}
