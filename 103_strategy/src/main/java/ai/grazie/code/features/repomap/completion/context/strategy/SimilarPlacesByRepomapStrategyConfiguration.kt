package ai.grazie.code.features.repomap.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy

/** The settings of the SimilarPlacesByRepomap strategy: its path collector, the snippet's lines around the place, the strategy. */
data class SimilarPlacesByRepomapStrategyConfiguration(
    val pathCollectorConfiguration: PathCollector.Configuration = PathCollector.Configuration(),
    val linesBeforeOffset: Int = 5,
    val linesAfterOffset: Int = 5,
    val commonStrategyConfiguration: ContextCollectionStrategy.Configuration = ContextCollectionStrategy.Configuration(),
)
