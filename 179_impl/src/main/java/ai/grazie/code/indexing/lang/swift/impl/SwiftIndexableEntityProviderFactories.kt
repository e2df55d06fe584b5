/*
 * Assembles Swift indexing components from the Emb language and document providers, and both paths
 * parse with SwiftPsiParser adapted through asParser. One path pairs a Swift declaration extractor
 * with a parser factory. The other wraps the providers into their implementation types and hands
 * the same instances to a cached syntax node provider and to SwiftSymbolCollector. It then returns
 * that collector inside SwiftEmbSymbolCollectorImpl.
 */
package ai.grazie.code.indexing.lang.swift.impl

import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.lang.swift.SwiftCodeDeclarationExtractor
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter

import java.nio.file.Path

fun swiftDeclarationExtractor(
    languageProvider: EmbLanguageProvider<Path>,
): CodeDeclarationExtractorParserWrapper<Path> {
    // The trailing lambda ignores its argument and builds a fresh SwiftPsiParser on each
    // invocation, so no parser instance is shared between calls.
    return CodeDeclarationExtractorParserWrapper(
        SwiftCodeDeclarationExtractor(
            languageProvider,
            SwiftElementTypeAdapter,
        ),
    ) { _ ->
        EmbParserAdapter(SwiftPsiParser().asParser())
    }
}

internal fun createSwiftSymbolCollector(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>,
): SwiftEmbSymbolCollectorImpl {
    val docProvider = DocumentProviderImpl(documentProvider)
    val langProvider = LanguageProviderImpl(languageProvider)
    val syntaxNodeProvider = CachedSyntaxNodeProvider(
        languageProvider = langProvider,
        documentProvider = docProvider,
        parsers = mapOf(Language.swift to { SwiftPsiParser().asParser() }),
    )
    return SwiftEmbSymbolCollectorImpl(SwiftSymbolCollector(langProvider, docProvider, syntaxNodeProvider))
}
