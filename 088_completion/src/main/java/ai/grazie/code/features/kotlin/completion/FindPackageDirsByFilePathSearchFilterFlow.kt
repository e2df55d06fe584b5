/*
 * Filters a flow of paths without building a list, passing on each path whose last components
 * equal the last components of targetDirComponents. The check runs once per value, only when the
 * flow is collected.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.files.model.components
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the paths whose trailing components match the trailing components of the target directory.
class FindPackageDirsByFilePathSearchFilterFlow(
    private val source: Flow<Any?>,
    private val feature: KotlinAiCompletionFeature<*, *, *, *, *, *>,
    private val targetDirComponents: List<Any?>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(object : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                val path = components(value, feature.fileSystemProviderSelect, feature.fileSystemProviderRead).asReversed()
                // Both lists are reversed so that zip pairs them from the end. Zip stops at the
                // shorter list, so only the overlap is compared, and an empty side lets the value
                // through. For example, a/b/c matches target b/c but not x/c.
                val targetDirPath = targetDirComponents.asReversed()

                val isMatch = path
                    .zip(targetDirPath)
                    .all { (path, targetDirFolder) -> path == targetDirFolder }

                if (isMatch) {
                    collector.emit(value)
                }
            }
        })
    }
}
