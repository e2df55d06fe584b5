/*
 * Describes the issue fields decoded from the tracker's JSON response.
 */
package ai.grazie.code.indexing.index.indexingClient

import kotlinx.serialization.Serializable

@Serializable
internal data class YouTrackIssue(
    val idReadable: String,
    val summary: String? = null,
    val description: String? = null,
)
