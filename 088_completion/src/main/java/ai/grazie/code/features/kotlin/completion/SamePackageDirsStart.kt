/*
 * Emits the stored parent directory as the single value into whichever collector it is given.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.FlowCollector

private class SamePackageDirsStart(private val parentDir: FileAddress) {
  suspend operator fun invoke(collector: FlowCollector<FileAddress>) {
    collector.emit(parentDir)
  }
}
