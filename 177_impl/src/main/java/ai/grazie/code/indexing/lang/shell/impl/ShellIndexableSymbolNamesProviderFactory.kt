/*
 * Provides the factory that turns language and document providers into a symbol-name provider for
 * shell files, backed by a ShellSymbolCollector.
 */
package ai.grazie.code.indexing.lang.shell.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableSymbolNamesProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableSymbolName
import java.nio.file.Path

/**
 * Holds no fields, so one instance can serve any number of create calls.
 */
class ShellIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {

    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean,
    ): IndexableEntityProvider<IndexableSymbolName, Path> {
        // Each call builds a new collector and a new provider, and nothing is cached between
        // calls.
        return DefaultIndexableSymbolNamesProvider(
            ShellSymbolCollector(languageProvider, documentProvider),
        )
    }
}
