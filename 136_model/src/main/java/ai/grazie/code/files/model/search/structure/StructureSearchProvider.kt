package ai.grazie.code.files.model.search.structure

import ai.grazie.code.files.model.filter.TraversalFilter
import kotlinx.coroutines.flow.Flow

/** Searches paths by their names and places in the tree. */
interface StructureSearchProvider {
    data class PathMatch<Path>(val path: Path)

    /** Finds the paths under a start path that a filter shows. */
    interface Filter<Path> {
        /**
         * The paths under [path] (itself included) that [filter] shows; the walk enters only the folders that
         * [traversal] shows.
         */
        suspend fun search(filter: TraversalFilter<Path>, path: Path, traversal: TraversalFilter<Path>): Flow<PathMatch<Path>>
    }
}
