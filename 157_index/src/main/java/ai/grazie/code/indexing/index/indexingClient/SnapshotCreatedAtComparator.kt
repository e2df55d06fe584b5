/*
 * Orders snapshot metadata newest first: swapping the arguments to compareValues makes a later
 * createdAt sort earlier.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata

import kotlin.comparisons.compareValues

class SnapshotCreatedAtComparator : Comparator<SnapshotMetadata> {
    override fun compare(a: SnapshotMetadata, b: SnapshotMetadata): Int = compareValues(b.createdAt, a.createdAt)
}
