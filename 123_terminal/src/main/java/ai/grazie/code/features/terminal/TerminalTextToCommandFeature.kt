/*
 * Asks the task service to turn a plain-language request into a terminal command and streams the
 * answer back as strings. It follows the same pattern as the next-command feature: the providers
 * supply device and terminal metadata on each call. A null tag selects the task's default builder,
 * while any other tag sends the parameters by schema key under the tagged task name.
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
import ai.grazie.model.task.library.v2.terminal.TerminalTextToCommandTask

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

public class TerminalTextToCommandFeature<Path>(
    private val device: DeviceMetadataProvider,
    private val history: TerminalHistoryProvider,
    private val metadata: TerminalMetadataProvider<Path>,
    private val executor: SuspendableTasksService,
    private val tag: TaskTag? = null,
) : AiCodeFeature {
    public suspend fun convert(text: String): Flow<String> = executor.execute(
        call = when (tag) {
            // This is the untagged path. Its values must match those in the tagged branch below,
            // which builds them separately.
            null -> TerminalTextToCommandTask.default(
                device = DeviceMetadata(device.os().display, device.architecture().display),
                terminal = TerminalMetadata(metadata.shell(), metadata.current().toString(), metadata.user(), metadata.userhome().toString()),
                terminalhistory = TerminalHistory(historyForTasks(history, 2)),
                _request = text
            )
            else -> TaskCall(
                solving = TerminalTextToCommandTask.name tag tag,
                parameters = TaskParameters.build {
                    add(TerminalTextToCommandTask.Schema.device, DeviceMetadata(device.os().display, device.architecture().display))
                    add(TerminalTextToCommandTask.Schema.terminal, TerminalMetadata(metadata.shell(), metadata.current().toString(), metadata.user(), metadata.userhome().toString()))
                    // The history count here is 2, smaller than the 8 used for next-command
                    // prediction. Both branches of this method must use the same count.
                    add(TerminalTextToCommandTask.Schema.history, TerminalHistory(historyForTasks(history, 2)))
                    add(TerminalTextToCommandTask.Schema.request, text)
                }
            )
        }
    ).map {
        // Each streamed item is reduced to its content, and any other fields are dropped.
        it.content
    }
}
