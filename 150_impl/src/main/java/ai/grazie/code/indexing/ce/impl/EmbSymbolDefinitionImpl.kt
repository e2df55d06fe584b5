/*
 * Adapts a collector's SymbolDefinition to the model interface by reading its name, offset and
 * type on every access, without copying them.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.insight.model.SymbolDefinition

/** A symbol found by a language's symbol collector. */
class EmbSymbolDefinitionImpl(private val definition: SymbolDefinition) : EmbSymbolDefinition {
    override val name: String get() = definition.name
    override val offset: Int get() = definition.offset
    override val type: String? get() = definition.type
}
