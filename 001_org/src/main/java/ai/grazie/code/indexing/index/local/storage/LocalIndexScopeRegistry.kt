/*
 * Maps a repository id and an index descriptor to an open LocalIndexScope, caching one scope per
 * pair and building its directory on disk from path-safe keys. Repository ids are lowercased and
 * tagged with the local customer code before they become keys, so ids that differ only in case
 * share one scope and one directory. Closing the registry closes every cached scope's database and
 * then empties the cache.
 */
package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.repository.Repository
import io.github.oshai.kotlinlogging.KotlinLogging

internal const val LOCAL_STORAGE_CUSTOMER_CODE = "local"
internal const val REPOSITORY_PATH_KEY_MAX_LENGTH = 60

/**
 * Returns the same instance when the id is already lowercase, so only mixed-case ids pay for a
 * copy.
 */
internal fun Repository.normalized(): Repository = if (id == id.lowercase()) this else copy(id = id.lowercase())

/**
 * Joins the customer code and the id with a slash, e.g. "local/myrepo"; when the customer code is
 * null the key is the bare id.
 */
internal fun Repository.identityKey(): String = "${customerCode?.plus("/") ?: ""}$id"

internal fun String.toLocalRepository(): Repository =
    Repository(id = this, customerCode = LOCAL_STORAGE_CUSTOMER_CODE)

/**
 * Replaces each of / : \ * ? " < > | with an underscore, e.g. "a/b:c" becomes "a_b_c".
 */
internal fun toPathSafe(value: String): String = value.replace(Regex("[/:\\\\*?\"<>|]"), "_")

internal fun repositoryPathKey(repositoryId: String, maxLen: Int = REPOSITORY_PATH_KEY_MAX_LENGTH): String {
    val sanitized = toPathSafe(repositoryId)
    if (sanitized.length <= maxLen) return sanitized

    // Keys that are too long keep a prefix plus an 8-digit hex hash of the whole sanitized string.
    // With the default maxLen of 60, prefixLen = 60 - 1 - 8 = 51, so the key is 51 chars, an
    // underscore and 8 hex chars, 60 in total. toUInt keeps a negative hash code from producing a
    // minus sign.
    val hash = sanitized.hashCode().toUInt().toString(16).padStart(8, '0')
    val prefixLen = (maxLen - 1 - hash.length).coerceAtLeast(0)
    return "${sanitized.take(prefixLen)}_$hash"
}

internal fun IndexDescriptor.descriptorPathKey(): String =
    "${scope.value}-$version"

/**
 * The open local index scopes, one per index descriptor and repository. Each keeps its database and its
 * vector storage in `<indicesRoot>/<repository key>/<descriptor key>`.
 */
internal class LocalIndexScopeRegistry(private val indicesRoot: java.nio.file.Path) : AutoCloseable {
    private val scopes = java.util.concurrent.ConcurrentHashMap<Pair<IndexDescriptor, Repository>, LocalIndexScope>()

    /**
     * Lists each descriptor once, even when several repositories are open under it.
     */
    val descriptors: Set<IndexDescriptor> get() = scopes.keys.mapTo(LinkedHashSet()) { it.first }

    /** The scope of [repositoryId]'s index, opened on first use; with [create] false, null when it was never stored. */
    fun scope(descriptor: IndexDescriptor, repositoryId: String, create: Boolean = true): LocalIndexScope? {
        val repository = repositoryId.toLocalRepository().normalized()
        // Plain lookup first; the computeIfAbsent below still keeps two concurrent callers from
        // opening the same database twice.
        scopes[descriptor to repository]?.let { return it }
        val location = listOf(repositoryPathKey(repository.identityKey()), descriptor.descriptorPathKey())
        val dbPath = location.fold(indicesRoot) { dir, part -> dir.resolve(part) }.resolve("index.db")
        // With create false, an index.db that already exists on disk is still opened and cached;
        // only a missing file yields null.
        if (!create && !java.nio.file.Files.exists(dbPath)) return null
        return scopes.computeIfAbsent(descriptor to repository) {
            logger.info { "Opening local index $dbPath" }
            // The vector storage location carries the same two path parts as the database
            // directory.
            val storageLocation = org.jetbrains.embark.local.server.stubs.Embeddings.storage_location.newBuilder().addAllPath(location).build()
            LocalIndexScope(descriptor, repository, storageLocation, SqliteDatabase.open(dbPath, descriptor, repository))
        }
    }

    override fun close() {
        scopes.values.forEach { it.close() }
        scopes.clear()
    }
}
