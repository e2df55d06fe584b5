package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.repository.Repository
import org.jetbrains.embark.local.server.stubs.Embeddings

/**
 * A local indexing working scope, containing all dependencies and states
 * required to manage indexes.
 */
internal class LocalIndexScope(
    val descriptor: IndexDescriptor,
    val repository: Repository,
    val storageLocation: Embeddings.storage_location,
    private val database: SqliteDatabase,
) : AutoCloseable {
    /**
     * Shares the scope's database, so this storage stops working once the scope is closed.
     */
    val storage: LocalIndexStorage = LocalIndexStorage(database, repository)

    /**
     * Closing here also ends the storage, whose own close does nothing.
     */
    override fun close() {
        database.close()
    }
}
