package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.repository.Repository
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}
internal const val LOCAL_STORAGE_CUSTOMER_CODE = "local"
internal const val REPOSITORY_PATH_KEY_MAX_LENGTH = 60

internal fun Repository.normalized(): Repository = if (id == id.lowercase()) this else copy(id = id.lowercase())

/**
 * A null customerCode gives the bare id, otherwise "local/abc".
 */
internal fun Repository.identityKey(): String = "${customerCode?.plus("/") ?: ""}$id"

internal fun String.toLocalRepository(): Repository =
    Repository(id = this, customerCode = LOCAL_STORAGE_CUSTOMER_CODE)

internal fun toPathSafe(value: String): String = value.replace(Regex("[/:\\\\*?\"<>|]"), "_")

/**
 * Over the limit, the key keeps a prefix and adds "_" plus 8 hex digits of the sanitized string's
 * hash. With maxLen 60 that is 51 + 1 + 8 = 60 characters.
 */
internal fun repositoryPathKey(repositoryId: String, maxLen: Int = REPOSITORY_PATH_KEY_MAX_LENGTH): String {
    val sanitized = toPathSafe(repositoryId)
    if (sanitized.length <= maxLen) return sanitized

    val hash = sanitized.hashCode().toUInt().toString(16).padStart(8, '0')
    // Below maxLen 9 the prefix is empty and the key is 9 characters.
    val prefixLen = (maxLen - 1 - hash.length).coerceAtLeast(0)
    return "${sanitized.take(prefixLen)}_$hash"
}

internal fun IndexDescriptor.descriptorPathKey(): String =
    "${scope.value}-$version"
