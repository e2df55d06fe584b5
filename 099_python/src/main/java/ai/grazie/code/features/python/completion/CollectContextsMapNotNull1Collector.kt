/*
 * Turns each upstream value into a CollectedContext tagged "ImportedModulesAndPackages" that holds
 * the text of its document, and forwards it downstream. Values for which the document provider
 * returns null are dropped.
 */
package ai.grazie.code.features.python.completion

import ai.grazie.code.features.common.completion.CollectedContext
import kotlinx.coroutines.flow.FlowCollector

class CollectContextsMapNotNull1Collector<T, Document>(private val downstream: FlowCollector<CollectedContext>, private val feature: PythonAiCompletionFeature<T, Document>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value
        val collectedContext = run {
            // Returning null from run skips the emit below, so this value is not passed on.
            val doc = feature.documentProvider.document(it) ?: return@run null
            CollectedContext(it, listOf(feature.documentProvider.text(doc).toString()), "ImportedModulesAndPackages")
        }
        if (collectedContext != null) downstream.emit(collectedContext)
    }
}
