/*
 * Builds the provider that splits Python files into indexable chunks. It assembles a
 * DefaultIndexableChunksProvider from the given document provider, a Python declaration extractor
 * driven by PythonElementTypeAdapter, and an optional symbol collector.
 */
package ai.grazie.code.indexing.lang.python.impl

import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.python.PythonCodeDeclarationExtractor
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter

import java.nio.file.Path

class PythonIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {

    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean
    ): IndexableEntityProvider<IndexableChunk, Path> {
        return DefaultIndexableChunksProvider(
            documentProvider = documentProvider,
            declarationExtractor = CodeDeclarationExtractorParserWrapper (
                PythonCodeDeclarationExtractor(languageProvider, PythonElementTypeAdapter),
                { EmbParserAdapter(PythonParser()) },
            ),
            symbolCollector = if (collectSymbols) createPythonSymbolCollector(languageProvider, documentProvider) else null
        )
    }
}
