/*
 * Builds the Scala symbol-name provider by wrapping a newly built Scala symbol collector in
 * DefaultIndexableSymbolNamesProvider. The file system provider is not passed on.
 */
package ai.grazie.code.indexing.lang.scala.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableSymbolNamesProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableSymbolName
import java.nio.file.Path

internal class ScalaIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean,
    ): IndexableEntityProvider<IndexableSymbolName, Path> {
        // Unlike the chunks factory, this factory ignores collectSymbols. A collector is built on
        // every call, because it is the only thing this provider is given.
        return DefaultIndexableSymbolNamesProvider(
            createScalaSymbolCollector(languageProvider, documentProvider)
        )
    }
}
