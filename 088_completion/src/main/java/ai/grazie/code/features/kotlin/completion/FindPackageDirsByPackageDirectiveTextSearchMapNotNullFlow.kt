/*
 * Wraps the source flow so that collecting it emits, in source order, the parent of each value as
 * resolved by feature.fileSystemProviderSelect.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each file to its parent directory, skipping files without one.
class FindPackageDirsByPackageDirectiveTextSearchMapNotNullFlow(
    private val source: Flow<Any?>,
    private val feature: KotlinAiCompletionFeature<*, *, *, *, *, *>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(object : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                // The elvis return exits only this emit, so collection continues with the next
                // value. Parents are not deduplicated: two values in one directory emit it twice.
                collector.emit(feature.fileSystemProviderSelect.parent(value) ?: return)
            }
        })
    }
}
