@file:JvmName("ContextCollectionStrategyKt")

package ai.grazie.code.features.common.completion.strategies

import ai.grazie.code.features.common.completion.CollectedContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.take

/**
 * Creates a new [ContextCollectionStrategy] by transforming the output Flow of the original strategy
 * using the provided transformation [body].
 */
public fun <Path> ContextCollectionStrategy<Path>.mapFlow(
  body: suspend (
    flow: Flow<CollectedContext<Path>>,
    path: Path,
    offset: Int
  ) -> Flow<CollectedContext<Path>>
): ContextCollectionStrategy<Path> = object : ContextCollectionStrategy<Path> {
  override suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> {
    // The wrapped strategy is called afresh on every request, and body receives the same path and
    // offset, so transformations can depend on them.
    return body(this@mapFlow.collectContexts(path, offset), path, offset)
  }
}

/**
 * Creates a new [ContextCollectionStrategy] by limiting the output Flow of the original strategy
 * to collect only a specified number of contexts.
 */
public fun <Path> ContextCollectionStrategy<Path>.take(count: Int): ContextCollectionStrategy<Path> =
  mapFlow { flow, _, _ -> flow.take(count) }

/**
 * Creates a new [ContextCollectionStrategy] by succeeding the original strategy with another strategy [next].
 * Once the original flow completes, the contexts collected by [next] are emitted after it.
 */
public fun <Path> ContextCollectionStrategy<Path>.succeededBy(
  next: ContextCollectionStrategy<Path>
): ContextCollectionStrategy<Path> = mapFlow { flow, path, offset ->
  flow.onCompletion {
    // The next strategy is only started once the original flow ends, so its contexts always follow
    // all of the original ones rather than interleaving.
    emitAll(next.collectContexts(path, offset))
  }
}
