package ai.grazie.code.indexing.model.storage

/** A store of a repository's files by their paths relative to the repository root. */
interface RepoFileStorageReadWrite {
    suspend fun write(relativePath: String, content: ByteArray)
}
