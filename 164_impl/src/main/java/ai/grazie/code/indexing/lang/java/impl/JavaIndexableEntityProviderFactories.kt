/*
 * Assembles a JavaEmbSymbolCollectorImpl from the embedding layer's language and document
 * providers. Both are wrapped in their Impl classes, a CachedSyntaxNodeProvider that parses Java
 * with JavaParser is built over them, and all three feed a JavaSymbolCollector.
 */
package ai.grazie.code.indexing.lang.java.impl

import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import java.nio.file.Path

@Suppress("UNCHECKED_CAST")
internal fun createJavaSymbolCollector(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>
): JavaEmbSymbolCollectorImpl {
    // The cast widens the star-projected document type to Any so that DocumentProviderImpl accepts
    // it, which is why UNCHECKED_CAST is suppressed.
    val documentProviderImpl = DocumentProviderImpl(documentProvider as EmbDocumentProvider<Path, Any>)
    val languageProviderImpl = LanguageProviderImpl(languageProvider)
    // Only Language.Java is registered, mapped to a factory lambda rather than a shared parser
    // instance.
    val syntaxNodeProvider = CachedSyntaxNodeProvider(languageProviderImpl, documentProviderImpl, mapOf(Language.Java to { JavaParser() }))

    return JavaEmbSymbolCollectorImpl(
        JavaSymbolCollector(languageProviderImpl, documentProviderImpl, syntaxNodeProvider)
    )
}
