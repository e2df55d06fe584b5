/*
 * Contract for a named strategy that pushes the contexts it collects for a cursor path and offset
 * into a flow collector.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.CollectedContext
import kotlinx.coroutines.flow.FlowCollector

interface LegacyContextCollectionStrategy<Path> {
    val name: String
    val description: String

    suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int)
}
