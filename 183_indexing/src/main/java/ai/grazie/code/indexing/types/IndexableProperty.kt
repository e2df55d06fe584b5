/*
 * Puts a property name into the properties index. Its id, content and indexed text all come from
 * the name through IndexableSymbolName.
 */
package ai.grazie.code.indexing.types

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.MetaKey

class IndexableProperty(
    propertyName: String,
    sourcePosition: SourcePosition,
    override val meta: Map<MetaKey, String> = mapOf(),
) : IndexableSymbolName(propertyName, sourcePosition, meta) {
    override val targetIndexItemType = IndexItemType.PROPERTIES
}
