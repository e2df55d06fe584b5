/*
 * Forwards an import path downstream only when it is non-blank and does not end in a dot, so
 * "kotlin." is dropped.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.FlowCollector

internal class ImportsFilterCollector(private val downstream: FlowCollector<String>) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    if (value.endsWith('.').not() && value.isNotBlank()) {
      downstream.emit(value)
    }
  }
}
