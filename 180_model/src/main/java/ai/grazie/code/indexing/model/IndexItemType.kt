/*
 * Kinds of stored items, serialized by entry name.
 */
package ai.grazie.code.indexing.model

import kotlinx.serialization.Serializable

@Serializable
enum class IndexItemType {
    CHUNKS, CLASSES, METHODS, PROPERTIES, FILES, FILE_MAP, COMMIT_MESSAGE,
}
