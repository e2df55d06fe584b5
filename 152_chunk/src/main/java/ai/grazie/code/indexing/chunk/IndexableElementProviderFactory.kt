package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import java.nio.file.Path

/** Factory for [IndexableElementProvider] and [EmbCommonSymbolCollector]. */
interface IndexableElementProviderFactory {
    /** Creates a new [IndexableElementProvider]. */
    fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
    ): IndexableElementProvider<Path>

    /** Creates a new [EmbCommonSymbolCollector]. */
    fun buildEmbCommonSymbolCollector(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>
    ): EmbCommonSymbolCollector<Path>
}

/** Builds new [IndexableElementProvider]s. */
fun indexableElementProviders(
    indexableElementsFactories: List<IndexableElementProviderFactory>,
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, Path>,
    fileSystemProvider: EmbFileSystemProvider<Path>
) = indexableElementsFactories.map { it.create(languageProvider, documentProvider, fileSystemProvider) }
