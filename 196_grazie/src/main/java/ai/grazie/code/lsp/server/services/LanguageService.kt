/*
 * Defines the contract a per-language service fulfils, plus a registry of supported languages.
 * Each handler property throws UnsupportedOperationException by default, so an implementation
 * overrides only the features it provides. A caller that asks for any other feature gets an
 * exception, not null. The companion maps a Language to a new service instance and holds shared
 * lists of local resolve providers and symbol collectors, built once, that cover only Kotlin,
 * Python and Java.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.DocumentCompletionHandler
import ai.grazie.code.lsp.server.features.DocumentSymbolHandler
import ai.grazie.code.lsp.server.features.DocumentationSupportHandler
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.languages.common.UnifiedCompletionOnlyService
import ai.grazie.code.lsp.server.languages.csharp.CsharpLanguageService
import ai.grazie.code.lsp.server.languages.java.JavaLanguageService
import ai.grazie.code.lsp.server.languages.javascript.JavaScriptLanguageService
import ai.grazie.code.lsp.server.languages.kotlin.KotlinLanguageService
import ai.grazie.code.lsp.server.languages.python.PythonLanguageService

import java.nio.file.Path

interface LanguageService {
    /**
     * The default getter throws on every access, so callers must know a language supports
     * completion before reading this.
     */
    val completionHandler: DocumentCompletionHandler
        get() = throw UnsupportedOperationException("Completion is not supported for this language")
    val documentSymbolHandler: DocumentSymbolHandler
        get() = throw UnsupportedOperationException("Document Symbol is not supported for this language")
    val documentationSupportHandler: DocumentationSupportHandler
        get() = throw UnsupportedOperationException("Documentation is not supported for this language")

    companion object {
        // Lists seven languages, and createService has a branch for each one. Checking membership
        // here first avoids the IllegalArgumentException thrown for anything else.
        val supportedLanguages: LanguageSet = LanguageSet.of(
            Language.Kotlin,
            Language.Python,
            Language.Java,
            Language.CSharp,
            Language.JavaScript,
            Language.C,
            Language.CPP
        )
        // Creates a new service on every call and caches nothing, so repeated calls for one
        // language yield separate instances.
        fun createService(clients: Clients, language: Language): LanguageService {
            return when (language) {
                Language.Kotlin -> {
                    KotlinLanguageService(clients)
                }
                Language.Python -> {
                    PythonLanguageService(clients)
                }
                Language.Java -> {
                    JavaLanguageService(clients)
                }
                Language.CSharp -> {
                    CsharpLanguageService(clients)
                }
                Language.JavaScript -> {
                    JavaScriptLanguageService(clients)
                }
                // C and C++ share one completion-only service class, both configured with the CPP
                // completion set.
                Language.C, Language.CPP -> {
                    UnifiedCompletionOnlyService(clients, LanguageSet.Completion.Jet.CPP)
                }
                else -> {
                    // Reached for any Language outside supportedLanguages.
                    throw IllegalArgumentException("Unsupported language: $language")
                }
            }
        }

        // Covers only Kotlin, Python and Java, so C#, JavaScript, C and C++ files get no local
        // resolution from this list. These providers read documents through LSPDocumentProvider,
        // unlike the symbol collectors below.
        val supportedLocalResolveProviders: List<CommonLocalResolveProvider<Path, Path>> = listOf(
            KotlinLocalResolveProvider(JVMLanguageProvider, LSPDocumentProvider),
            PythonLocalResolveProvider(JVMLanguageProvider, LSPDocumentProvider),
            JavaLocalResolveProvider(JVMLanguageProvider, LSPDocumentProvider)
        )

        // Same three languages as the resolve providers, but these collectors read documents
        // through JVMDocumentProvider instead of LSPDocumentProvider.
        val supportSymbolCollectors: List<CommonSymbolCollector<Path>> = listOf(
            KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
            PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
            JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider)
        )
    }
}
