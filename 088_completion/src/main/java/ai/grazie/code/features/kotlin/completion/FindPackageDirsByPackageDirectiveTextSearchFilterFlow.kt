/*
 * Passes on from the source flow only the values whose package name, as read by
 * feature.packageProvider, equals packageName, in source order.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FindPackageDirsByPackageDirectiveTextSearchFilterFlow(
    private val source: Flow<Any?>,
    private val feature: KotlinAiCompletionFeature<*, *, *, *, *, *>,
    private val packageName: String,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(object : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                val targetPackageName = feature.packageProvider.getPackageName(value)

                // This is exact string equality, so a name that differs only in case, or a null
                // name, causes the value to be skipped.
                if (targetPackageName == packageName) {
                    collector.emit(value)
                }
            }
        })
    }
}
