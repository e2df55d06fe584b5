/*
 * Supplies C/C++ symbol names by wrapping a CppSymbolCollector, built from the language and
 * document providers, in the default symbol-names provider.
 */
package ai.grazie.code.indexing.lang.cpp.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableSymbolNamesProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableSymbolName

import java.nio.file.Path

/**
 * Fulfils the IndexableEntityProviderFactory contract for symbol names over Path-keyed files.
 */
class CppIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean,
    ): IndexableEntityProvider<IndexableSymbolName, Path> {
        // Each call builds a fresh collector and wrapper, and nothing is cached between calls.
        return DefaultIndexableSymbolNamesProvider(CppSymbolCollector(languageProvider, documentProvider))
    }
}
