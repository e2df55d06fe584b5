package ai.grazie.code.indexing.model.snapshot

import kotlinx.serialization.Serializable

/** A revision of a repository. */
@Serializable
data class Snapshot(val repo: String, val rev: String) {
    override fun toString(): String = "$repo@$rev"
}
