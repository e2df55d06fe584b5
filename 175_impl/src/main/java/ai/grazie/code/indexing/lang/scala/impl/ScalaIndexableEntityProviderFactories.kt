/*
 * Holds two builders shared by both Scala factories. One pairs a Scala declaration extractor with
 * a supplier of Scala 3 parsers. The other wraps the raw providers in Impl adapters and wires
 * them, with a cached syntax node provider, into a symbol collector.
 */
package ai.grazie.code.indexing.lang.scala.impl

import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.lang.scala.ScalaCodeDeclarationExtractor
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter
import fleet.org.jetbrains.plugins.scala.lang.parser.Scala3PsiParser
import java.nio.file.Path

internal fun scalaDeclarationExtractor(
    languageProvider: EmbLanguageProvider<Path>,
): CodeDeclarationExtractorParserWrapper<Path> {
    // The trailing lambda makes a new Scala3PsiParser adapter each time it is invoked, not one
    // shared instance; ScalaElementTypeAdapter is passed as is.
    return CodeDeclarationExtractorParserWrapper(
        ScalaCodeDeclarationExtractor(
            languageProvider,
            ScalaElementTypeAdapter
        )
    ) { EmbParserAdapter(Scala3PsiParser().asParser()) }
}

internal fun createScalaSymbolCollector(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>
): ScalaEmbSymbolCollectorImpl {
    // The same two adapter instances are given to both the syntax node provider and the collector,
    // so both read documents and languages through one pair of objects.
    val documentProviderImpl = DocumentProviderImpl(documentProvider)
    val languageProviderImpl = LanguageProviderImpl(languageProvider)
    // Only Language.scala is mapped to a parser factory, and that lambda builds a new parser on
    // each call.
    val syntaxNodeProvider = CachedSyntaxNodeProvider(
        languageProviderImpl,
        documentProviderImpl,
        mapOf(Language.scala to { Scala3PsiParser().asParser() })
    )

    // The plain ScalaSymbolCollector is wrapped in ScalaEmbSymbolCollectorImpl, the return type
    // both factories use.
    return ScalaEmbSymbolCollectorImpl(
        ScalaSymbolCollector(
            languageProviderImpl,
            documentProviderImpl,
            syntaxNodeProvider
        )
    )
}
