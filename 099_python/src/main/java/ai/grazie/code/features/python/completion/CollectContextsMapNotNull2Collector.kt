/*
 * Turns each upstream value into the declarations that the feature's provider collects under its
 * declaration options. It packs them as a context tagged "ImportedModulesAndPackagesDeclarations"
 * and forwards it unless toCollectedContext returns null.
 */
package ai.grazie.code.features.python.completion

import ai.grazie.code.features.common.completion.CollectedContext
import ai.grazie.code.features.python.completion.providers.toCollectedContext
import kotlinx.coroutines.flow.FlowCollector

class CollectContextsMapNotNull2Collector<T, Document>(private val downstream: FlowCollector<CollectedContext>, private val feature: PythonAiCompletionFeature<T, Document>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val file = value
        // Declarations are collected for every value, even those whose context is later dropped.
        val declarations = feature.declarationsProvider.collectDeclarations(file, feature.declarationOptions)
        val collectedContext = declarations.toCollectedContext(file, "ImportedModulesAndPackagesDeclarations")
        if (collectedContext != null) downstream.emit(collectedContext)
    }
}
