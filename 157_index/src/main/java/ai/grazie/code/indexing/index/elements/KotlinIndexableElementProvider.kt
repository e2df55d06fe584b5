/*
 * Kotlin counterpart of the Java provider for java.nio paths: it translates Kotlin symbol kinds
 * into index item types and delegates chunking to a FileSplitterProvider wired with the Kotlin
 * declaration extractor.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.indexing.chunk.kotlin.KotlinCodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.types.IndexableChunk

open class KotlinIndexableElementProvider(
    override val symbolCollector: KotlinSymbolCollector<java.nio.file.Path>,
    documentProvider: DocumentProvider<java.nio.file.Path, *>,
    kotlinDeclarationExtractor: KotlinCodeDeclarationExtractor<java.nio.file.Path>,
) : BaseIndexableElementProvider<java.nio.file.Path>(symbolCollector) {
    /**
     * Created once with the Kotlin extractor and shared by all chunk requests on this instance.
     */
    private val splitterProvider = FileSplitterProvider(documentProvider, kotlinDeclarationExtractor)

    /**
     * Objects are folded into CLASSES and constructors into METHODS, so an object declaration and
     * a class get the same item type; unmatched kinds give null.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        return when (symbolCollector.typeStrToSymbolType(type)) {
            KotlinSymbolCollector.SymbolType.CLASS, KotlinSymbolCollector.SymbolType.OBJECT -> IndexItemType.CLASSES
            KotlinSymbolCollector.SymbolType.FUNCTION, KotlinSymbolCollector.SymbolType.CONSTRUCTOR -> IndexItemType.METHODS
            KotlinSymbolCollector.SymbolType.PROPERTY -> IndexItemType.PROPERTIES
            else -> null
        }
    }

    override suspend fun extractCodeChunks(
        fileSplitterId: FileSplitterId,
        file: java.nio.file.Path,
        basePath: java.nio.file.Path,
    ): List<IndexableChunk> {
        return splitterProvider.extractCodeChunksBySplitter(fileSplitterId, file, basePath)
    }
}
