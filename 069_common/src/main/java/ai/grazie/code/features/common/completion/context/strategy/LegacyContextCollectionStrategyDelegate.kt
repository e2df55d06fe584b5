package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.CollectedContext
import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector

/**
 * A legacy strategy run by a [ContextCollectionStrategy], which is built from [strategy] on first use: at most
 * [preScoreLimit] contexts are collected for scoring, within [softTimeout].
 */
class LegacyContextCollectionStrategyDelegate<Path>(
    override val name: String,
    override val description: String,
    strategy: () -> ContextCollectionStrategy<Path>,
    private val preScoreLimit: Int = Int.MAX_VALUE,
    private val softTimeout: Duration,
) : LegacyContextCollectionStrategy<Path> {
    private val strategy by lazy(strategy)

    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        strategy.collectContext(path, offset, preScoreLimit, softTimeout).forEach { emit(it) }
    }
}
