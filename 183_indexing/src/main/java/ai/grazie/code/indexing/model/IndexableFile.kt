/*
 * Turns a named file into an entity for the FILES index: its text is the base name, and its id is
 * the full name plus the source position.
 */
package ai.grazie.code.indexing.model

import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.index.IndexableEntity

class IndexableFile<Path>(
    file: NamedFile<Path>,
    sourcePosition: SourcePosition,
    override val meta: List<String> = emptyList()
) : IndexableEntity {

    override val id: EntityId = EntityId(file.name.intern(), sourcePosition)

    override val content: String = file.nameWithoutExtension

    override var indexableContent: String = content
    override val targetIndexItemType: IndexItemType = IndexItemType.FILES
}
