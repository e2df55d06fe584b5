/*
 * Builds the symbol collector used to index JavaScript and TypeScript files. The supplied language
 * and document providers are wrapped once, and those same wrapped instances feed both a cached
 * syntax node provider and a TypeScript symbol collector. The syntax node provider maps each
 * language to a factory lambda that creates its parser.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.lang.javascript.JSIndexableElementProviderFactory
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser

import java.nio.file.Path

/**
 * Implements the factory hook that supplies the JavaScript indexing collector.
 */
class JSIndexableElementProviderFactoryImpl : JSIndexableElementProviderFactory() {
    override fun buildEmbCommonSymbolCollector(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
    ): EmbCommonSymbolCollector<Path> {
        // Both wrappers are shared with the node provider and the collector, so they see the same
        // language and document views.
        val languageProviderImpl = LanguageProviderImpl(languageProvider)
        val documentProviderImpl = DocumentProviderImpl(documentProvider)
        // Parsers per language: TypeScript and JavaScript (with JSX)
        val fleetSyntaxNodeProvider = CachedSyntaxNodeProvider(
            languageProvider = languageProviderImpl,
            documentProvider = documentProviderImpl,
            txParserProviders = mapOf(
                Language.typeScript to { TxPsiParser() },
                Language.javaScript to { JsxPsiParser() },
            ),
        )
        // The TypeScript collector handles both languages here, receiving the syntax node provider
        // built above.
        return JSEmbSymbolCollectorImpl(
            typescriptSymbolCollector = TypescriptSymbolCollector(
                languageProvider = languageProviderImpl,
                documentProvider = documentProviderImpl,
                syntaxNodeProvider = fleetSyntaxNodeProvider,
            ),
        )
    }
}
