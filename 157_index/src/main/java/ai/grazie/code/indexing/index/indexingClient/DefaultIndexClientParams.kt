/*
 * Holds the default wiring for the indexing client: one syntax node provider with a parser factory
 * per supported language, and a builder that assembles the per-language element providers around
 * it. The syntax node provider is created once, when the object is first used, and handed to every
 * symbol collector built here, so all languages share it. Callers supply only the document
 * provider, and every collector and extractor takes JVMLanguageProvider as its language provider.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.fetaures.csharp.resolve.CSharpSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.chunk.csharp.CSharpCodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.java.JavaCodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.javascript.JSCodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.kotlin.KotlinCodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.python.PythonCodeDeclarationExtractor
import ai.grazie.code.indexing.index.elements.CSharpIndexableElementProvider
import ai.grazie.code.indexing.index.elements.DefaultTextIndexableElementProvider
import ai.grazie.code.indexing.index.elements.IndexableElementProvider
import ai.grazie.code.indexing.index.elements.JavaIndexableElementProvider
import ai.grazie.code.indexing.index.elements.KotlinIndexableElementProvider
import ai.grazie.code.indexing.index.elements.PythonIndexableElementProvider
import ai.grazie.code.indexing.index.elements.TypesciptIndexableElementProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.jetbrains.csharp.CSharpFleetParser
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import java.nio.file.Path

internal object DefaultIndexClientParams {
    /**
     * Each map value is a factory lambda, not a parser, so a parser object exists only once the
     * provider invokes the lambda. TypeScript and JavaScript get separate parsers (TxPsiParser and
     * JsxPsiParser), whereas the TypeScript element provider below uses the JavaScript declaration
     * extractor.
     */
    private val syntaxNodeProvider = CachedSyntaxNodeProvider(
            JVMLanguageProvider,
            JVMDocumentProvider,
            mapOf(
                Language.kotlin to { KotlinPsiParser() },
                Language.java to { JavaPsiParser() },
                Language.python to { PythonPsiParser() },
                Language.typeScript to { TxPsiParser() },
                Language.javaScript to { JsxPsiParser() },
                Language.cSharp to { CSharpFleetParser() },
            ),
        )

    /**
     * Exposes the same instance the collectors use, so outside callers parse through the shared
     * provider rather than a new one.
     */
    fun getSyntaxNodeProvider() = syntaxNodeProvider

    /**
     * Returns six providers, freshly constructed on each call. Five are language ones, each
     * pairing a symbol collector with that language's declaration extractor; every collector gets
     * the same language provider, the given document provider and the shared syntax node provider.
     * A plain text provider is placed last. The list keeps this order, so anything scanning it
     * front to back reaches the text provider after all language-specific ones.
     */
    fun buildCodeElementProviders(
        documentProvider: DocumentProvider<Path, *>,
    ): List<IndexableElementProvider<Path>> =
        listOf(
            KotlinIndexableElementProvider(
                KotlinSymbolCollector(JVMLanguageProvider, documentProvider, syntaxNodeProvider),
                documentProvider,
                KotlinCodeDeclarationExtractor(JVMLanguageProvider)
            ),
            JavaIndexableElementProvider(
                JavaSymbolCollector(JVMLanguageProvider, documentProvider, syntaxNodeProvider),
                documentProvider,
                JavaCodeDeclarationExtractor(JVMLanguageProvider)
            ),
            PythonIndexableElementProvider(
                PythonSymbolCollector(JVMLanguageProvider, documentProvider, syntaxNodeProvider),
                documentProvider,
                PythonCodeDeclarationExtractor(JVMLanguageProvider)
            ),
            TypesciptIndexableElementProvider(
                TypescriptSymbolCollector(JVMLanguageProvider, documentProvider, syntaxNodeProvider),
                documentProvider,
                JSCodeDeclarationExtractor(JVMLanguageProvider)
            ),
            CSharpIndexableElementProvider(
                CSharpSymbolCollector(JVMLanguageProvider, documentProvider, syntaxNodeProvider),
                documentProvider,
                CSharpCodeDeclarationExtractor(JVMLanguageProvider)
            ),
            DefaultTextIndexableElementProvider(
                documentProvider, JVMLanguageProvider
            )
        )

}
