package ai.grazie.code.indexing.model.repository

import kotlinx.serialization.Serializable

@Serializable
data class Repository(val id: String, val customerCode: String? = null, val isOss: Boolean = false)

/** Names the repository that is indexed or searched. */
interface RepositoryIdProvider {
    suspend fun repositoryId(): String
    suspend fun repositoryDisplayName(): String? = null
}
