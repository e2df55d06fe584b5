/*
 * Each collect runs the source through a NearbyFileAddressFilterCollector, so values equal to the
 * stored address are removed and the rest keep their order. The source is collected again on every
 * call.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NearbyFileAddressFilterFlow internal constructor(
  private val source: Flow<FileAddress?>,
  private val fileAddress: FileAddress?,
): Flow<FileAddress?> {
  override suspend fun collect(collector: FlowCollector<FileAddress?>) {
      source.collect(
          NearbyFileAddressFilterCollector(
              collector,
              fileAddress
          )
      )
  }
}
