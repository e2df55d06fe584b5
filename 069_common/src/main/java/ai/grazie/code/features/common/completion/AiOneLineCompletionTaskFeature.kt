/*
 * Runs one-line completion as a gateway task: implementers supply the task ID and parameters for a
 * path and offset, and the default execution sends them and concatenates the streamed result.
 */
package ai.grazie.code.features.common.completion

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList

interface AiOneLineCompletionTaskFeature<Path, Parameters: TaskParameters> : AiOneLineCompletionFeature<Path> {
    suspend fun taskID(path: Path, offset: Int): TaskID
    suspend fun prepareParameters(path: Path, offset: Int): Parameters?

    suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>>

    override suspend fun executeOneLineCompletion(path: Path, offset: Int, client: SuspendableAPIGatewayClient): String? {
        val taskID = taskID(path, offset)
        // Null parameters skip the gateway call and return null.
        val parameters = prepareParameters(path, offset) ?: return null
        // Waits for the whole stream before joining its chunks with no separator.
        return client.tasks().execute(TaskCall(
            taskID,
            parameters,
        ),
        ).toList().joinToString("")
    }
}
