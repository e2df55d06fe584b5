package ai.grazie.model.task

import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.exec.TaskCall
import kotlinx.coroutines.flow.Flow

/** Runs calls of the AI platform's tasks and streams their answers. */
public interface SuspendableTasksService {
    public suspend fun execute(call: TaskCall): Flow<TaskStreamData>
}
