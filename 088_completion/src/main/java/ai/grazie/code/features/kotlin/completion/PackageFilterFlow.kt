/*
 * Narrows a flow of file addresses to those whose package name, as reported by the feature's
 * package provider, equals the given package path.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter

private class PackageFilterFlow(
    private val flow: Flow<FileAddress>,
    private val feature: KotlinAiCompletionFeature,
    private val packagePath: String
) : Flow<FileAddress> {
    override suspend fun collect(collector: FlowCollector<FileAddress>) {
        // The comparison is exact string equality, so files in subpackages of packagePath are
        // dropped.
        flow.filter { feature.packageProvider.getPackageName(it) == packagePath }
            .collect(collector)
    }
}
