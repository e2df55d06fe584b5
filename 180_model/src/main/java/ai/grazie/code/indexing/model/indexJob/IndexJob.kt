package ai.grazie.code.indexing.model.indexJob

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.repository.RepositoryExtended
import ai.grazie.utils.mpp.time.Timestamp
import kotlinx.serialization.Serializable

/**
 * Only mirrorRepoId and mirrorWorkspaceId have defaults, so only they may be left out when
 * decoding. Under default Json settings, the other nullable fields must still be present.
 */
@Serializable
public data class IndexJob(
    val jobId: String,
    val repository: RepositoryExtended,
    val mirrorRepoId: String? = null,
    val mirrorWorkspaceId: String? = null,

    // in case of indexing or any other operation in progress, this field will be set
    val revisionInProgress: String?,
    // the revision of the index in case the indexing has already happened at least once
    val revision: String?,

    val descriptor : IndexDescriptor,
    
    val status: IndexJobStatus,
    val updatedAt: Timestamp,
    val scheduledAt: Timestamp,
    
    val lastIndexedAt: Timestamp?,
    val reschedulePeriod: Int?,
    val storeFiles: Boolean,
)
