package ai.grazie.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.fold

/**
 * Joins the streamed pieces of a text.
 */
suspend fun Flow<String>.text(): String = text { it }

suspend fun <T> Flow<T>.text(transform: (T) -> String): String =
    fold(StringBuilder()) { builder, piece -> builder.append(transform(piece)) }.toString()
