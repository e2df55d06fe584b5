/*
 * Presents a list of resolve providers as one: it applies when any member applies, and resolves by
 * merging the flows of all applicable members.
 */
package ai.grazie.code.insight.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapMerge

class ComposedResolveProvider<Path, Reference>(
  private val providers: List<ResolveProvider<Path, Reference>>
) : ResolveProvider<Path, Reference> {
  override suspend fun isApplicable(path: Path): Boolean =
    providers.any(fun(provider) = provider.isApplicable(path))

  /**
   * Merged results interleave rather than follow list order, and an empty list gives an empty
   * flow.
   */
  override suspend fun resolve(path: Path, reference: Reference): Flow<SourcePosition<Path>> =
    providers.asFlow()
      .filter { it.isApplicable(path) }
      .flatMapMerge { it.resolve(path, reference) }
}
