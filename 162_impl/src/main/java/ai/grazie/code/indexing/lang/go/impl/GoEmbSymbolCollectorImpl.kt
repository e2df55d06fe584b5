/*
 * Adapts GoSymbolCollector to the common EmbCommonSymbolCollector contract. Applicability and
 * collection delegate directly, and each collected symbol is wrapped in EmbSymbolDefinitionImpl.
 */
package ai.grazie.code.indexing.lang.go.impl

import ai.grazie.code.features.go.resolve.GoSymbolCollector
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import java.nio.file.Path

class GoEmbSymbolCollectorImpl(
  val symbolCollector: GoSymbolCollector<Path>,
) : EmbCommonSymbolCollector<Path> {
  override suspend fun isApplicable(path: Path): Boolean {
    return symbolCollector.isApplicable(path)
  }

  override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
    return symbolCollector.collectSymbols(path).map { EmbSymbolDefinitionImpl(it) }
  }

  override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
    // Looks up the enum constant whose name matches exactly, case included. For example, "FIELD"
    // gives PROPERTIES, while "field", an unknown name or any unlisted constant gives null.
    return when (GoSymbolCollector.SymbolType.entries.firstOrNull { it.name == type }) {
      GoSymbolCollector.SymbolType.TYPE -> IndexItemType.CLASSES
      GoSymbolCollector.SymbolType.METHOD, GoSymbolCollector.SymbolType.FUNCTION -> IndexItemType.METHODS
      GoSymbolCollector.SymbolType.FIELD -> IndexItemType.PROPERTIES
      else -> null
    }
  }
}
