/*
 * Legacy strategy named File whose emitContexts emits nothing for any path or offset.
 */
package ai.grazie.code.features.common.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy

import kotlinx.coroutines.flow.FlowCollector

class FileStrategy<Path> : LegacyContextCollectionStrategy<Path> {

    override val name = "File"
    override val description = "Current file"

    /**
     * The empty body returns at once, so collecting through this strategy yields no contexts.
     */
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(
        path: Path,
        offset: Int,
    ) {}
}
