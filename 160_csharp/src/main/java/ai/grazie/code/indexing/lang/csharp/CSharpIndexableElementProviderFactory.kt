/*
 * Builds a C# indexable-element provider by combining a common symbol collector, the document
 * provider and a C# declaration extractor into the base provider.
 */
package ai.grazie.code.indexing.lang.csharp

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.BaseIndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory

import java.nio.file.Path

abstract class CSharpIndexableElementProviderFactory : IndexableElementProviderFactory {

    /**
     * Each call constructs a new provider and uses the language provider twice: once to build the
     * symbol collector over the given document provider, and once to back the C# declaration
     * extractor.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
    ): IndexableElementProvider<Path> =
        BaseIndexableElementProvider(
            languageProvider.buildEmbCommonSymbolCollector(documentProvider),
            documentProvider,
            CSharpCodeDeclarationExtractor(languageProvider),
        )
}
