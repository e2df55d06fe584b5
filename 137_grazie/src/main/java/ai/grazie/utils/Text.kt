package ai.grazie.utils

import ai.grazie.model.task.data.TaskStreamData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.fold

/**
 * The text of a streamed task answer: its pieces' contents joined.
 */
suspend fun Flow<TaskStreamData>.text(): String = text { it.content }

suspend fun <T> Flow<T>.text(transform: (T) -> String): String =
    fold(StringBuilder()) { builder, piece -> builder.append(transform(piece)) }.toString()
