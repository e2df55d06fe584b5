/*
 * Represents a method name as an entity for the METHODS index; the name is both its text and,
 * interned, its id together with the source position.
 */
package ai.grazie.code.indexing.model

import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.index.IndexableEntity

class IndexableMethod(
    methodName: String,
    sourcePosition: SourcePosition,
    override val meta: List<String> = emptyList()
) : IndexableEntity {
    override val id: EntityId = EntityId(methodName.intern(), sourcePosition)

    override val content: String = methodName

    override var indexableContent: String = content

    override val targetIndexItemType: IndexItemType = IndexItemType.METHODS
}
