/*
 * Requests a prediction of the next terminal command for a typed prefix and streams the answer
 * back as strings. Device, shell, directory, user and history details come from the constructor's
 * providers, which are queried again on each call. With no tag, the task's default call builder is
 * used. With a tag, the same four values are added by schema key under the tagged task name.
 * Either way, each streamed item is reduced to its content.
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
import ai.grazie.model.task.library.v2.terminal.TerminalPredictNextCommandTask

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

public class TerminalPredictNextCommandFeature<Path>(
    private val device: DeviceMetadataProvider,
    private val history: TerminalHistoryProvider,
    private val metadata: TerminalMetadataProvider<Path>,
    private val executor: SuspendableTasksService,
    private val tag: TaskTag? = null,
) : AiCodeFeature {
    /**
     * The providers are called while the call is being built, before execute runs, so an exception
     * from any of them is thrown by predict itself rather than from the returned flow.
     */
    public suspend fun predict(prefix: String): Flow<String> = executor.execute(
        call = when (tag) {
            null -> TerminalPredictNextCommandTask.default(
                device = DeviceMetadata(device.os().display, device.architecture().display),
                terminal = TerminalMetadata(metadata.shell(), metadata.current().toString(), metadata.user(), metadata.userhome().toString()),
                terminalhistory = TerminalHistory(historyForTasks(history, 8)),
                _prefix = prefix
            )
            else -> TaskCall(
                solving = TerminalPredictNextCommandTask.name tag tag,
                parameters = TaskParameters.build {
                    add(TerminalPredictNextCommandTask.Schema.device, DeviceMetadata(device.os().display, device.architecture().display))
                    add(TerminalPredictNextCommandTask.Schema.terminal, TerminalMetadata(metadata.shell(), metadata.current().toString(), metadata.user(), metadata.userhome().toString()))
                    // Both branches pass 8 to historyForTasks; keep the two counts equal so that
                    // tagged and untagged calls carry the same history.
                    add(TerminalPredictNextCommandTask.Schema.history, TerminalHistory(historyForTasks(history, 8)))
                    add(TerminalPredictNextCommandTask.Schema.prefix, prefix)
                }
            )
        }
    ).map {
        it.content
    }
}
