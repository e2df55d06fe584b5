/*
 * Adapts a Swift-specific symbol collector to the common collector interface: applicability checks
 * pass straight through, collected symbols are wrapped one by one in EmbSymbolDefinitionImpl, and
 * symbol type names are translated into index categories.
 */
package ai.grazie.code.indexing.lang.swift.impl

import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import java.nio.file.Path

class SwiftEmbSymbolCollectorImpl(
    val symbolCollector: SwiftSymbolCollector<Path>
) : EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path): Boolean {
        return symbolCollector.isApplicable(path)
    }

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        return symbolCollector.collectSymbols(path).map { EmbSymbolDefinitionImpl(it) }
    }

    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        // The match is on the exact enum entry name, case included: "STRUCT" yields CLASSES, while
        // "struct" or an unknown name returns null.
        val symbolType = SwiftSymbolCollector.SymbolType.entries.find { it.name == type } ?: return null

        // There is no else branch, so a new SymbolType entry fails to compile until it is given a
        // category here.
        return when (symbolType) {
            SwiftSymbolCollector.SymbolType.CLASS,
            SwiftSymbolCollector.SymbolType.STRUCT,
            SwiftSymbolCollector.SymbolType.ENUM,
            SwiftSymbolCollector.SymbolType.PROTOCOL,
            SwiftSymbolCollector.SymbolType.ACTOR,
            SwiftSymbolCollector.SymbolType.TYPE_ALIAS -> IndexItemType.CLASSES
            SwiftSymbolCollector.SymbolType.FUNCTION -> IndexItemType.METHODS
        }
    }
}
