/*
 * Builds the Java provider of indexable symbol names by handing
 * DefaultIndexableSymbolNamesProvider a Java symbol collector made from the given language and
 * document providers.
 */
package ai.grazie.code.indexing.lang.java.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableSymbolNamesProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableSymbolName
import java.nio.file.Path

class JavaIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {
    /**
     * The collector is built whatever collectSymbols says. In the chunk factory, by contrast, a
     * false flag leaves the symbol collector null.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean
    ): IndexableEntityProvider<IndexableSymbolName, Path> = DefaultIndexableSymbolNamesProvider(
        createJavaSymbolCollector(languageProvider, documentProvider)
    )
}
