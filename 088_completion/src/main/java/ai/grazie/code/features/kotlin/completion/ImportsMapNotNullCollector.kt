package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.FlowCollector

internal class ImportsMapNotNullCollector(
  private val downstream: FlowCollector<Pair<String, String>>
) : FlowCollector<String> {
  // Pairs the lowercase package prefix of an import path with its first capitalized segment.
  override suspend fun emit(value: String) {
    value.split('.').let {
      // "java.util.Map.Entry" gives ("java.util", "Map"). "kotlin.math.*" has no capitalized
      // segment, so nothing is emitted.
      it.takeWhile { s -> s.first().isLowerCase() }.joinToString(".").takeIf { s -> s.isNotEmpty() }?.let { s1 ->
        it.firstOrNull { s -> s.first().isUpperCase() }?.takeWhile { c -> !c.isWhitespace() }?.takeIf { s -> s.isNotEmpty() }?.let { s2 -> s1 to s2 }
      }
    }?.let { (s1, s2) ->
      downstream.emit(s1 to s2)
    }
  }
}
