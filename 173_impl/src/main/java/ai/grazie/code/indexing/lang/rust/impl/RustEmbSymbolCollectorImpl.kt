/*
 * Adapts a path-based RustSymbolCollector to the EmbCommonSymbolCollector interface. isApplicable
 * and collectSymbols pass straight through to the wrapped collector, and collectSymbols wraps each
 * result in EmbSymbolDefinitionImpl. getIndexTypeBySymbolType converts a symbol type name into the
 * index category that the symbol is stored under.
 */
package ai.grazie.code.indexing.lang.rust.impl

import ai.grazie.code.features.rust.resolve.RustSymbolCollector
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import java.nio.file.Path

internal class RustEmbSymbolCollectorImpl(
    val symbolCollector: RustSymbolCollector<Path>
) : EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path): Boolean {
        return symbolCollector.isApplicable(path)
    }

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        return symbolCollector.collectSymbols(path).map { EmbSymbolDefinitionImpl(it) }
    }

    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        // The lookup compares exact enum names. For example, "FUNCTION" gives METHODS, while an
        // unknown string makes firstOrNull return null and reaches the else branch.
        return when (RustSymbolCollector.SymbolType.entries.firstOrNull{it.name == type}) {
            // Structs, enums, traits and impl blocks all share the CLASSES category.
            RustSymbolCollector.SymbolType.STRUCT,
            RustSymbolCollector.SymbolType.ENUM,
            RustSymbolCollector.SymbolType.TRAIT,
            RustSymbolCollector.SymbolType.IMPL -> IndexItemType.CLASSES

            RustSymbolCollector.SymbolType.FUNCTION -> IndexItemType.METHODS
            RustSymbolCollector.SymbolType.FIELD -> IndexItemType.PROPERTIES
            else -> null
        }
    }

}
