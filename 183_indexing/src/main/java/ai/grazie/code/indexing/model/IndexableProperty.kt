/*
 * Represents a property name as an entity for the PROPERTIES index; the name is both its
 * searchable text and, interned, its id with the source position.
 */
package ai.grazie.code.indexing.model

import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.index.IndexableEntity

class IndexableProperty(
    propertyName: String,
    sourcePosition: SourcePosition,
    override val meta: List<String> = emptyList()
) : IndexableEntity {
    override val id: EntityId = EntityId(propertyName.intern(), sourcePosition)

    override val content: String = propertyName

    override var indexableContent: String = content

    override val targetIndexItemType: IndexItemType = IndexItemType.PROPERTIES
}
