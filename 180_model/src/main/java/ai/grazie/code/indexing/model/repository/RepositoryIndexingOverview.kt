/*
 * Holds a serializable summary of one repository's indexing state: its status, job executions,
 * last indexing time, optional version-control source details and two boolean flags.
 */
package ai.grazie.code.indexing.model.repository

import ai.grazie.utils.mpp.time.Timestamp
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name keeps the serialized type name fixed even if the Kotlin class or
 * package is renamed.
 */
@Serializable
@SerialName("RepositoryIndexingOverview")
data class RepositoryIndexingOverview(
    val repoName: String,
    val repoDisplayName: String,
    val repoStatus: RepositoryIndexStatus,
    val indexingJobExecutions: List<IndexingJobExecution>,
    val lastIndexedAt: Timestamp?,
    val vcsType: RepositorySource?,
    val vcsSlug: String?,
    val vcsIntegrationManaged: Boolean,
    val indexingAllowed: Boolean,
)
