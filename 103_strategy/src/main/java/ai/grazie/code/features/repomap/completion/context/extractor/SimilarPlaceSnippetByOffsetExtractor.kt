package ai.grazie.code.features.repomap.completion.context.extractor

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.extractor.ContextExtractor
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.repomap.completion.context.path.identifiersBefore
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.charsByPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The snippet of a file around its first line that names one of the names on the line before the offset:
 * [Configuration.linesBefore] lines above it and [Configuration.linesAfter] lines below. A file that names none
 * gives no snippet.
 */
class SimilarPlaceSnippetByOffsetExtractor<Path>(
    private val configuration: Configuration,
    private val dp: DocumentProvider<Path, *>,
) : ContextExtractor<Path> {
    data class Configuration(val linesBefore: Int, val linesAfter: Int)

    override fun extract(contextPath: ContextPath<Path>, path: Path, offset: Int): Flow<CollectedContext<Path>> = flow {
        val names = identifiersBefore(dp.charsByPath(path) ?: return@flow, offset)
        val lines = (dp.charsByPath(contextPath.path) ?: return@flow).lines()
        val place = lines.indexOfFirst { line -> names.any { Regex("\\b${Regex.escape(it)}\\b").containsMatchIn(line) } }
        if (place < 0) return@flow
        val snippet = lines.subList((place - configuration.linesBefore).coerceAtLeast(0), (place + configuration.linesAfter + 1).coerceAtMost(lines.size))
        emit(CollectedContext(contextPath.path, snippet.joinToString("\n"), contextPath.origin, ContextType.Snippet))
    }
}
