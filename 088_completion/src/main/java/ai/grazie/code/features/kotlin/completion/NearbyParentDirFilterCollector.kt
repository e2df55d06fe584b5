/*
 * Passes each value to the downstream collector unless it equals the parent directory; with a null
 * parent, only nulls are skipped.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.FlowCollector

class NearbyParentDirFilterCollector internal constructor(
  private val downstream: FlowCollector<FileAddress?>,
  private val parentDir: FileAddress?,
) : FlowCollector<FileAddress?> {
  override suspend fun emit(value: FileAddress?) {
    if (value != parentDir) {
      downstream.emit(value)
    }
  }
}
