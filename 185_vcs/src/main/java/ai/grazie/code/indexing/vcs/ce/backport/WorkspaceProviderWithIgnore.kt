/*
 * Wraps another workspace provider and caches its traversal filter after the first fetch. A path
 * counts as excluded when that filter hides it or when the wrapped provider excludes it.
 */
package ai.grazie.code.indexing.vcs.ce.backport

import ai.grazie.code.indexing.ce.model.EmbTraversalFilter
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import java.nio.file.Path

class WorkspaceProviderWithIgnore(
    private val workspaceProvider: EmbWorkspaceProvider<Path>
) : EmbWorkspaceProvider<Path> {
    private lateinit var filter: EmbTraversalFilter<Path>

    override suspend fun getTraversalFilter(): EmbTraversalFilter<Path> {
        // The first call fills the cache, and later calls reuse it without asking the wrapped
        // provider again.
        if (!::filter.isInitialized) {
            filter = workspaceProvider.getTraversalFilter()
        }
        return filter
    }

    override suspend fun isExcluded(path: Path): Boolean {
        val filter = getTraversalFilter()
        // A failing underlying provider counts as "not excluded"
        return filter.hide(path) || try {
            workspaceProvider.isExcluded(path)
        } catch (e: Exception) {
            false
        }
    }
}
