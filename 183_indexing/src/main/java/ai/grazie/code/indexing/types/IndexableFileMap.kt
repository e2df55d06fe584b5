/*
 * Builds one file-map entry that joins the content of the given symbols, one per line in list
 * order, with no metadata.
 */
package ai.grazie.code.indexing.types

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.MetaKey

class IndexableFileMap(file: String, symbols: List<IndexableEntity>) : IndexableEntity {
    override val targetIndexItemType = IndexItemType.FILE_MAP

    /**
     * An empty symbol list gives empty content.
     */
    override val content = symbols.joinToString("\n") { it.content }
    override var indexableContent = content

    /**
     * The file string acts as both the id and the path, at position 0, 0.
     */
    override val id = EntityId(file, SourcePosition(file, 0u, 0u, null))

    override val meta = mapOf<MetaKey, String>()
}
