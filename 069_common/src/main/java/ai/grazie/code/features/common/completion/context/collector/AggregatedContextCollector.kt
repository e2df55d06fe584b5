/*
 * Chains several context collectors into one by having each, in list order, emit into the same
 * downstream flow collector, so earlier collectors' contexts come first.
 */
package ai.grazie.code.features.common.completion.context.collector

import ai.grazie.code.features.common.completion.context.CollectedContext
import kotlinx.coroutines.flow.FlowCollector

/** The contexts of all [collectors] in turn. */
class AggregatedContextCollector<Path>(private val collectors: List<ContextCollector<Path>>) : ContextCollector<Path> {
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        // with(collector) brings that collector's member extension into scope; an empty list emits
        // nothing.
        collectors.forEach { collector -> with(collector) { emitContexts(path, offset) } }
    }
}
