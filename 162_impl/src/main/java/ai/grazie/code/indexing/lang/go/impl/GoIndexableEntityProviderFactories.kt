/*
 * Assembles the Go symbol collector stack used by both Go provider factories. The incoming
 * providers are wrapped in their Impl classes, a cached syntax-node provider is built on top of
 * them, and GoSymbolCollector is then wrapped in GoEmbSymbolCollectorImpl. Each call builds a
 * fresh stack, so caches are not shared between calls.
 */
package ai.grazie.code.indexing.lang.go.impl

import ai.grazie.code.features.go.resolve.GoSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser

import fleet.com.goide.GoPsiParser
import java.nio.file.Path

internal fun createGoSymbolCollector(
  languageProvider: EmbLanguageProvider<Path>,
  documentProvider: EmbDocumentProvider<Path, *>,
): GoEmbSymbolCollectorImpl {
  val documentProviderImpl = DocumentProviderImpl(documentProvider)
  val languageProviderImpl = LanguageProviderImpl(languageProvider)

  // The parser map has only a Language.go entry, so this provider can parse Go files and nothing
  // else.
  val psiParserProvider = CachedSyntaxNodeProvider(languageProviderImpl, documentProviderImpl, mapOf(
    Language.go to { GoPsiParser().asParser() }
  ))

  val symbolCollector = GoSymbolCollector(
    languageProviderImpl,
    documentProviderImpl,
    psiParserProvider,
  )

  return GoEmbSymbolCollectorImpl(symbolCollector)
}
