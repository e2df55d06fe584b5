/*
 * Strips an import line down to its path, so "import foo.Bar;" becomes "foo.Bar"; text without
 * "import" keeps its whole text, trimmed.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.FlowCollector

internal class ImportsMapCollector(private val downstream: FlowCollector<String>) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    downstream.emit(value.substringAfter("import").trim().trimEnd(';'))
  }
}
