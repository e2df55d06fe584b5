/*
 * Adapts a Scala symbol collector to the common path-based collector interface. Applicability
 * checks and symbol collection are passed straight to the wrapped collector, and each collected
 * symbol is wrapped in EmbSymbolDefinitionImpl. Symbol type names are also mapped to index item
 * types.
 */
package ai.grazie.code.indexing.lang.scala.impl

import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.lang.scala.impl.ScalaSymbolCollector.SymbolType.*
import ai.grazie.code.indexing.model.IndexItemType
import java.nio.file.Path

class ScalaEmbSymbolCollectorImpl(val symbolCollector: ScalaSymbolCollector<Path>) : EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path): Boolean {
        return symbolCollector.isApplicable(path)
    }

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        return symbolCollector.collectSymbols(path).map { EmbSymbolDefinitionImpl(it) }
    }

    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        // Matches the string exactly against enum entry names, so an unknown or differently cased
        // name yields null: "FUNCTION" gives METHODS, but "function" gives null.
        val symbolType = ScalaSymbolCollector.SymbolType.entries.find { it.name == type}
        return when (symbolType) {
            null -> null
            CLASS -> IndexItemType.CLASSES
            OBJECT -> IndexItemType.CLASSES
            TRAIT -> IndexItemType.CLASSES
            ENUM -> IndexItemType.CLASSES
            GIVEN -> IndexItemType.CLASSES
            FUNCTION -> {
                IndexItemType.METHODS
            }
            ABSTRACT_FUNCTION -> IndexItemType.METHODS
            // GIVEN_ALIAS is the only type indexed as a property, while TYPE_ALIAS goes with
            // classes.
            GIVEN_ALIAS -> IndexItemType.PROPERTIES
            TYPE_ALIAS -> IndexItemType.CLASSES
        }
    }
}
