/*
 * Splits an import path on dots and emits a package-and-class pair, or emits nothing when either
 * part is missing.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.FlowCollector

internal class ImportsMapNotNullCollector(
  private val downstream: FlowCollector<Pair<String, String>>
) : FlowCollector<String> {
  // Pairs the lowercase package prefix of an import path with its first capitalized segment.
  override suspend fun emit(value: String) {
    value.split('.').let {
      // For example, "kotlin.collections.List as L" gives "kotlin.collections" and "List"; a path
      // whose first segment is capitalized has no prefix, so nothing is emitted.
      it.takeWhile { s -> s.first().isLowerCase() }.joinToString(".").takeIf { s -> s.isNotEmpty() }?.let { packagePrefix ->
        it.firstOrNull { s -> s.first().isUpperCase() }?.takeWhile { c -> !c.isWhitespace() }?.takeIf { s -> s.isNotEmpty() }?.let { className -> packagePrefix to className }
      }
    }?.let { (packagePrefix, className) ->
      downstream.emit(packagePrefix to className)
    }
  }
}
