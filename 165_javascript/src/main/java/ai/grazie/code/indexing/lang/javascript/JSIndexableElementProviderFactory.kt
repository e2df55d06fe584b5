/*
 * Builds JavaScript indexable-element providers by combining a symbol collector and a JS
 * declaration extractor, both built from the same language provider, with the document provider in
 * a BaseIndexableElementProvider.
 */
package ai.grazie.code.indexing.lang.javascript

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.BaseIndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory

import java.nio.file.Path

/**
 * Being abstract, it is used only through a concrete subclass.
 */
abstract class JSIndexableElementProviderFactory : IndexableElementProviderFactory {
    /**
     * Each call returns a new provider, so separate calls share no collector or extractor state.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableElementProvider<Path> =
        BaseIndexableElementProvider(
            buildEmbCommonSymbolCollector(languageProvider, documentProvider),
            documentProvider,
            JSCodeDeclarationExtractor(languageProvider)
        )
}
