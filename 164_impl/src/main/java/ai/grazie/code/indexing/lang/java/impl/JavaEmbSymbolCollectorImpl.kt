/*
 * Bridges a JavaSymbolCollector to the generic EmbCommonSymbolCollector contract. Applicability
 * checks pass straight through, each collected symbol is wrapped in EmbSymbolDefinitionImpl, and
 * symbol type strings are translated into index categories.
 */
package ai.grazie.code.indexing.lang.java.impl

import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import java.nio.file.Path

internal class JavaEmbSymbolCollectorImpl(
    val javaSymbolCollector: JavaSymbolCollector<Path>
) : EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path) =
        javaSymbolCollector.isApplicable(path)

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> =
        javaSymbolCollector.collectSymbols(path).map {
            EmbSymbolDefinitionImpl(it)
        }

    /**
     * Lets the wrapped collector parse the string, then maps CLASS to CLASSES, METHOD to METHODS
     * and FIELD to PROPERTIES. Any other result yields null, so callers must handle a missing
     * index category.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        return when (javaSymbolCollector.typeStrToSymbolType(type)) {
            JavaSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
            JavaSymbolCollector.SymbolType.METHOD -> IndexItemType.METHODS
            JavaSymbolCollector.SymbolType.FIELD -> IndexItemType.PROPERTIES
            else -> null
        }
    }
}
