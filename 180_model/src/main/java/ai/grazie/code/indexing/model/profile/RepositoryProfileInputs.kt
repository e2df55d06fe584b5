package ai.grazie.code.indexing.model.profile

import kotlinx.serialization.Serializable

/** What a repository's profile is made from: its root README, its file listing and its root manifests. */
@Serializable
data class RepositoryProfileInputs(
    val readme: String?,
    val fileListing: List<String>,
    val manifests: List<ManifestFile>,
) {
    @Serializable
    data class ManifestFile(val path: String, val content: String)

    fun isEmpty(): Boolean = readme.isNullOrBlank() && fileListing.isEmpty() && manifests.isEmpty()
}
