package ai.grazie.code.features.common.completion.context.collector

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.extractor.ContextExtractor
import ai.grazie.code.features.common.completion.context.path.PathCollector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/** Gives the raw contexts for a place ([path], [offset]) in a file, before they are scored and picked. */
interface ContextCollector<Path> {
    suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int)
}

fun <Path> ContextCollector<Path>.contexts(path: Path, offset: Int): Flow<CollectedContext<Path>> =
    flow { with(this@contexts) { emitContexts(path, offset) } }

/** The contexts that [extractor] takes from each file that [pathCollector] finds, file by file. */
class PathContextCollector<Path>(
    private val pathCollector: PathCollector<Path>,
    private val extractor: ContextExtractor<Path>,
) : ContextCollector<Path> {
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        pathCollector.paths(path, offset).collect { contextPath ->
            extractor.extract(contextPath, path, offset).collect { emit(it) }
        }
    }
}
