/*
 * Defines the closed set of events that a command-line process emits, each a serializable data
 * class tagged with its own SerialName. Because the base class is sealed and @Serializable,
 * kotlinx.serialization encodes a variant polymorphically, writing that SerialName as the type
 * discriminator so a reader can decode it back to the right subclass.
 */
package ai.grazie.code.indexing.model.cli

import ai.grazie.code.indexing.model.IndexAvailability
import ai.grazie.code.indexing.model.search.IndexedRepository
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.utils.multiplatform.SafeJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SafeJsExport
@Serializable
sealed class CliEvent {
    /**
     * Every variant overrides this, so a consumer can show a text for any event without first
     * matching on its concrete type.
     */
    abstract val message: String

    @Serializable
    @SerialName("repositories_result")
    data class RepositoriesResult(
        val repositories: List<IndexedRepository>,
        val hasNext: Boolean,
        override val message: String
    ) : CliEvent()

    /**
     * The optional fields default to null, so decoding still succeeds when the input omits them.
     */
    @Serializable
    @SerialName("search_result")
    data class SearchResult(
        val results: List<SearchResultWithContent>,
        override val message: String,
        val repository: String? = null,
        val revision: String? = null,
        val timings: List<Map<String, Long>>? = null
    ) : CliEvent()

    @Serializable
    @SerialName("progress")
    data class IndexingProgress(
        val progress: Int,
        override val message: String,
        val repository: String? = null
    ) : CliEvent()

    /**
     * storage falls back to "remote" unless the caller passes another value; StatusResult uses the
     * same default.
     */
    @Serializable
    @SerialName("finished")
    data class IndexingFinished(
        val totalClusters: Int,
        val processedNewClusters: Int,
        val storage: String = "remote",
        override val message: String,
        val repository: String? = null
    ) : CliEvent()

    @Serializable
    @SerialName("skipped")
    data class IndexingSkipped(
        val reason: String,
        override val message: String,
        val repository: String? = null
    ) : CliEvent()

    @Serializable
    @SerialName("remove_index_result")
    data class RemoveIndexResult(
        val repositoryId: String,
        val repositoryUrl: String,
        val removedSnapshots: Int,
        val snapshotsRemain: Boolean,
        override val message: String
    ) : CliEvent()

    /**
     * ignoredByMarker defaults to false, so input without that field decodes as not ignored.
     */
    @Serializable
    @SerialName("status_result")
    data class StatusResult(
        val repositoryId: String,
        val repositoryUrl: String,
        val indices: List<IndexAvailability>,
        override val message: String,
        val storage: String = "remote",
        val ignoredByMarker: Boolean = false,
        val repository: String? = null
    ) : CliEvent()

    /**
     * Only message is required here, while statusCode, stacktrace and repository default to null
     * and may be absent in the input.
     */
    @Serializable
    @SerialName("error")
    data class Error(
        override val message: String,
        val statusCode: Int? = null,
        val stacktrace: String? = null,
        val repository: String? = null
    ) : CliEvent()
}
