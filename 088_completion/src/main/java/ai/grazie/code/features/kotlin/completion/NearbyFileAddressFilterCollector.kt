/*
 * Forwards each emitted address downstream except one equal to the stored address; with a null
 * address, only null values are dropped.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.FlowCollector

class NearbyFileAddressFilterCollector internal constructor(
  private val downstream: FlowCollector<FileAddress?>,
  private val fileAddress: FileAddress?,
) : FlowCollector<FileAddress?> {
  override suspend fun emit(value: FileAddress?) {
    if (value != fileAddress) {
      downstream.emit(value)
    }
  }
}
