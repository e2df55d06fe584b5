/*
 * Builds the Rust symbol-name provider. createRustSymbolCollector wraps the language and document
 * providers and a CachedSyntaxNodeProvider that parses Rust with the Rust PSI parser, and hands
 * them to RustSymbolCollector. The factory wraps the result in
 * DefaultIndexableSymbolNamesProvider.
 */
package ai.grazie.code.indexing.lang.rust.impl

import ai.grazie.code.features.rust.resolve.RustSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableSymbolNamesProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableSymbolName
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import org.rust.lang.RustPsiParser
import java.nio.file.Path

/**
 * Returns a new collector, with new provider wrappers, on every call.
 */
internal fun createRustSymbolCollector(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>,
): RustEmbSymbolCollectorImpl {
    val documentProviderImpl = DocumentProviderImpl(documentProvider)
    val languageProviderImpl = LanguageProviderImpl(languageProvider)
    // Only Rust has a parser in this provider.
    val syntaxNodeProvider = CachedSyntaxNodeProvider(languageProviderImpl, documentProviderImpl, mapOf(Language.rust to { RustPsiParser().asParser() }))
    return RustEmbSymbolCollectorImpl(RustSymbolCollector(languageProviderImpl, documentProviderImpl, syntaxNodeProvider))
}

/** Rust struct, trait, function and field names from the Rust symbol collector. */
class RustIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {
    /**
     * collectSymbols is ignored; a symbol collector is always built.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean,
    ): IndexableEntityProvider<IndexableSymbolName, Path> =
        DefaultIndexableSymbolNamesProvider(createRustSymbolCollector(languageProvider, documentProvider))
}
