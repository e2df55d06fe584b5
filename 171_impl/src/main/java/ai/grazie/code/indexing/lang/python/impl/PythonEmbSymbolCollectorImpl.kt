/*
 * Connects the Python-specific PythonSymbolCollector to the generic EmbCommonSymbolCollector
 * interface. It delegates applicability checks and collection to that collector, then converts its
 * results and symbol type names into embedding-side types.
 */
package ai.grazie.code.indexing.lang.python.impl

import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType

import java.nio.file.Path

class PythonEmbSymbolCollectorImpl(val symbolCollector: PythonSymbolCollector<Path>) : EmbCommonSymbolCollector<Path> {

    override suspend fun isApplicable(path: Path): Boolean {
        return symbolCollector.isApplicable(path)
    }

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        // Wraps each collected symbol in EmbSymbolDefinitionImpl, keeping the delegate's order.
        return symbolCollector.collectSymbols(path).map { EmbSymbolDefinitionImpl(it) }
    }

    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        // Matches the string against enum entry names exactly and case-sensitively: "CLASS" yields
        // CLASSES and "FUNCTION" yields METHODS, while "class", unknown names and any other entry
        // yield null.
        return when (PythonSymbolCollector.SymbolType.entries.firstOrNull { it.name == type }) {
            PythonSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
            PythonSymbolCollector.SymbolType.FUNCTION -> IndexItemType.METHODS
            else -> null
        }
    }
}
