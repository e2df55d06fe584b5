/*
 * Contract for turning a reference at a path into a flow of source positions.
 */
package ai.grazie.code.insight.model

import kotlinx.coroutines.flow.Flow

interface ResolveProvider<Path, Reference> {
  suspend fun isApplicable(path: Path): Boolean
  suspend fun resolve(path: Path, reference: Reference): Flow<SourcePosition<Path>>
}
