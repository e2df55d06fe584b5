package ai.grazie.code.features.repomap.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy

/** The settings of the DirectoryRepomap strategy: for its path collector, and for the strategy itself. */
data class DirectoryRepomapStrategyConfiguration(
    val pathCollectorConfiguration: PathCollector.Configuration = PathCollector.Configuration(),
    val commonStrategyConfiguration: ContextCollectionStrategy.Configuration = ContextCollectionStrategy.Configuration(),
)
