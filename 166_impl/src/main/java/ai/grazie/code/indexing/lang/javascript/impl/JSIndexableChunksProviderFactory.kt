/*
 * Assembles the JavaScript chunk provider by configuring a JSCodeDeclarationExtractor with
 * JSElementTypeAdapter and the JavaScript language. The extractor is wrapped together with a
 * JSX-capable parser and handed to DefaultIndexableChunksProvider, which can also receive a symbol
 * collector.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.javascript.JSCodeDeclarationExtractor
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter

import fleet.com.intellij.javascript.JsxPsiParser

import java.nio.file.Path

class JSIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    /**
     * collectSymbols decides whether a JavaScript symbol collector is attached; when it is false,
     * symbolCollector is null.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean
    ): IndexableEntityProvider<IndexableChunk, Path> =
        DefaultIndexableChunksProvider(
            documentProvider,
            CodeDeclarationExtractorParserWrapper(
                JSCodeDeclarationExtractor(
                    languageProvider,
                    JSElementTypeAdapter,
                    EmbLanguage.JavaScript
                )
            ) {
                // The lambda builds a new JsxPsiParser each time it is invoked and adapts it to
                // the Emb parser interface through asParser and EmbParserAdapter.
                EmbParserAdapter(
                    JsxPsiParser()
                        .asParser()
                )
            },
            symbolCollector = if (collectSymbols) createJavaScriptSymbolCollector(languageProvider, documentProvider) else null,
        )
}
