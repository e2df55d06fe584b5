/*
 * Suspending check that maps a path to its subtree summary type, or null.
 */
package ai.grazie.code.indexing.index.raptor

import java.nio.file.Path

interface RaptorPathFilter {
    suspend fun shouldIndex(path: Path): RaptorSubtreeSummaryType?
}
