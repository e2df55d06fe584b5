/*
 * Contract for checking whether a path applies, collecting its symbol definitions, and mapping
 * symbol type strings to index item types.
 */
package ai.grazie.code.indexing.ce.model

import ai.grazie.code.indexing.model.IndexItemType

interface EmbCommonSymbolCollector<Path : Any> {
  suspend fun isApplicable(path: Path): Boolean

  suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition>

  fun getIndexTypeBySymbolType(type: String): IndexItemType?
}
