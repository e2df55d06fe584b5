/*
 * Adapts the Kotlin symbol collector to EmbCommonSymbolCollector. Applicability and collection are
 * delegated to it, with each result wrapped in EmbSymbolDefinitionImpl. Type strings go back
 * through the collector's typeStrToSymbolType before being mapped to index item types.
 */
package ai.grazie.code.indexing.lang.kotlin.impl

import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import java.nio.file.Path

/** The Kotlin symbol collector behind the shared collector interface. */
internal class KotlinEmbSymbolCollectorImpl(
    private val kotlinSymbolCollector: KotlinSymbolCollector<Path>,
) : EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path) = kotlinSymbolCollector.isApplicable(path)

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> =
        kotlinSymbolCollector.collectSymbols(path).map { EmbSymbolDefinitionImpl(it) }

    /** Classes and objects are classes, functions and constructors methods. */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? = when (kotlinSymbolCollector.typeStrToSymbolType(type)) {
        KotlinSymbolCollector.SymbolType.CLASS, KotlinSymbolCollector.SymbolType.OBJECT -> IndexItemType.CLASSES
        KotlinSymbolCollector.SymbolType.FUNCTION, KotlinSymbolCollector.SymbolType.CONSTRUCTOR -> IndexItemType.METHODS
        // Properties map to PROPERTIES.
        KotlinSymbolCollector.SymbolType.PROPERTY -> IndexItemType.PROPERTIES
        // A string the collector does not recognize gets no index type.
        null -> null
    }
}
