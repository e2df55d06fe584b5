/*
 * Holds a repository snapshot plus indexing metadata as a serializable, JS-exported value that can
 * be cut down to a plain Snapshot.
 */
package ai.grazie.code.indexing.model.snapshot

import ai.grazie.utils.mpp.time.Timestamp
import ai.grazie.utils.multiplatform.SafeJsExport
import kotlinx.serialization.Serializable

@SafeJsExport
@Serializable
data class SnapshotExtended(
    val repo: String,
    val rev: String,
    val indexerType: SnapshotIndexerType = SnapshotIndexerType.UNSPECIFIED,
    val branches: Set<String> = emptySet(),
    val indexerLibraryVersion: String? = null,
    val committerTime: Timestamp? = null,
    val repoDisplayName: String? = null,
) {
    /**
     * Keeps only repo and rev; branches, indexer details, committer time and display name are
     * dropped.
     */
    fun asSnapshot() = Snapshot(repo, rev)
    override fun toString(): String {
        // repoDisplayName is left out of this text.
        return "repository=$repo,revision=$rev,branches=$branches,indexerType=$indexerType,indexerLibraryVersion=$indexerLibraryVersion,committerTime=$committerTime"
    }
}
