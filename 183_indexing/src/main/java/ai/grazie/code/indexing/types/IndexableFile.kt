/*
 * Puts a file into the files index by name. The id keeps the full name, while the content and
 * indexed text drop the extension.
 */
package ai.grazie.code.indexing.types

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.MetaKey

class IndexableFile<Path>(
    file: NamedFile<Path>,
    sourcePosition: SourcePosition,
    override val meta: Map<MetaKey, String> = mapOf(),
) : IndexableEntity {
    override val targetIndexItemType = IndexItemType.FILES

    /**
     * Interning lets entities with equal file names share one String instance.
     */
    override val id = file.name.intern().let { name -> EntityId(name, sourcePosition) }
    override val content = file.nameWithoutExtension
    override var indexableContent = content
}
