/*
 * Turns a code chunk into an entity for the chunks index. The shown content is the trimmed code,
 * while the embedded text puts the file path on the line before it.
 */
package ai.grazie.code.indexing.types

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.MetaKey

class IndexableChunk(
    codeChunkId: String,
    codeChunk: String,
    sourcePosition: SourcePosition,
    override val meta: Map<MetaKey, String> = mapOf(),
) : IndexableEntity {
    override val targetIndexItemType = IndexItemType.CHUNKS

    override val id = EntityId(codeChunkId, sourcePosition)
    override val content = codeChunk.trim()
    override var indexableContent = reformatCodeChunk(codeChunk, sourcePosition.relativePath)

    /**
     * Later keys win when the maps are merged. The content passed on is already trimmed, so
     * trimming it again gives the same text.
     */
    fun withMeta(additionalMeta: Map<MetaKey, String>) =
        IndexableChunk(id.id, content, id.sourcePosition, meta + additionalMeta)
}

/** The text that is embedded for a chunk: its file path, then its code. */
internal fun reformatCodeChunk(codeChunk: String, relativePath: String): String = "$relativePath\n${codeChunk.trim()}"
