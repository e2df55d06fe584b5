/*
 * Java provider for java.nio paths: it maps Java symbol kinds onto index item types and hands
 * chunk extraction to a FileSplitterProvider built from the document provider and the Java
 * declaration extractor.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.indexing.chunk.java.JavaCodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.types.IndexableChunk

open class JavaIndexableElementProvider(
    override val symbolCollector: JavaSymbolCollector<java.nio.file.Path>,
    documentProvider: DocumentProvider<java.nio.file.Path, *>,
    javaDeclarationExtractor: JavaCodeDeclarationExtractor<java.nio.file.Path>,
) : BaseIndexableElementProvider<java.nio.file.Path>(symbolCollector) {
    /**
     * Built once per instance and reused for every extractCodeChunks call.
     */
    private val splitterProvider = FileSplitterProvider(documentProvider, javaDeclarationExtractor)

    /**
     * Classes map to CLASSES, methods to METHODS and fields to PROPERTIES; any other kind the
     * collector parses yields null.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        return when (symbolCollector.typeStrToSymbolType(type)) {
            JavaSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
            JavaSymbolCollector.SymbolType.METHOD -> IndexItemType.METHODS
            JavaSymbolCollector.SymbolType.FIELD -> IndexItemType.PROPERTIES
            else -> null
        }
    }

    /**
     * The splitter id passed in selects how the file is split, and the result comes back unchanged
     * from splitterProvider.
     */
    override suspend fun extractCodeChunks(
        fileSplitterId: FileSplitterId,
        file: java.nio.file.Path,
        basePath: java.nio.file.Path,
    ): List<IndexableChunk> {
        return splitterProvider.extractCodeChunksBySplitter(fileSplitterId, file, basePath)
    }
}
