/*
 * Serves as the base for entities that are just a symbol name. The name, paired with its source
 * position, forms the id and is also the content and indexed text, and each subclass chooses the
 * target index.
 */
package ai.grazie.code.indexing.types

import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.MetaKey

abstract class IndexableSymbolName(
    name: String,
    sourcePosition: SourcePosition,
    override val meta: Map<MetaKey, String> = mapOf(),
) : IndexableEntity {
    override val id = EntityId(name, sourcePosition)
    override val content = name
    override var indexableContent = name
}
