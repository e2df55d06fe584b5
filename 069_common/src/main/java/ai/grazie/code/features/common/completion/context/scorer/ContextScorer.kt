package ai.grazie.code.features.common.completion.context.scorer

import ai.grazie.DataHolder
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.path.ContextPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** A metric that a scorer attaches to collected contexts and a picker sorts them by. */
abstract class MetricKey<T : Comparable<T>> : DataHolder.Key<T>()

/** Scores the contexts collected for the place [offset] in the file of [origin], attaching metrics to them. */
interface ContextScorer<Path> {
    suspend fun score(contexts: List<CollectedContext<Path>>, origin: ContextPath<Path>, offset: Int)
}

/** A scorer that scores each context on its own, so it can run while contexts are still being collected. */
interface PerItemContextScorer<Path> : ContextScorer<Path> {
    suspend fun score(context: CollectedContext<Path>, origin: ContextPath<Path>, offset: Int)

    override suspend fun score(contexts: List<CollectedContext<Path>>, origin: ContextPath<Path>, offset: Int) =
        contexts.forEach { score(it, origin, offset) }
}

/** Runs [scorers] in turn on all the contexts. */
suspend fun <Path> List<CollectedContext<Path>>.score(
    scorers: List<ContextScorer<Path>>,
    origin: ContextPath<Path>,
    offset: Int,
): List<CollectedContext<Path>> = also { contexts -> scorers.forEach { it.score(contexts, origin, offset) } }

/** Runs [scorers] on each context as it comes. */
fun <Path> Flow<CollectedContext<Path>>.score(
    scorers: List<PerItemContextScorer<Path>>,
    origin: ContextPath<Path>,
    offset: Int,
): Flow<CollectedContext<Path>> = if (scorers.isEmpty()) this else map { context ->
    scorers.forEach { it.score(context, origin, offset) }
    context
}
