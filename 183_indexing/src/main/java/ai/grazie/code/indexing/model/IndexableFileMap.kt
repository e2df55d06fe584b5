/*
 * Groups a file's symbol entities into one FILE_MAP entity keyed by the file string at position
 * zero, with one line per symbol's content; empty symbols give empty content.
 */
package ai.grazie.code.indexing.model

import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.index.IndexableEntity

class IndexableFileMap(file: String, symbols: List<IndexableEntity>) : IndexableEntity {

    override val id: EntityId = EntityId(
        file,
        SourcePosition(
            file,
            0,
            0,
            null
        )
    )

    // One line per symbol
    override val content: String = symbols.joinToString("\n") { it.content }

    override var indexableContent: String = content

    override val meta: List<String> = emptyList()

    override val targetIndexItemType: IndexItemType = IndexItemType.FILE_MAP
}
