package ai.grazie.code.features.kotlin.completion

import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that passes the upstream paths through a filtering collector.
 *
 * @param upstream Flow of paths to filter.
 */
class PathFilterFlow(private val upstream: Flow<Path>) : Flow<Path> {
  override suspend fun collect(collector: FlowCollector<Path>) {
    // Upstream is collected again on every collect call, each time through a new wrapping
    // collector.
    upstream.collect(PathFilterCollector(collector))
  }
}
