/*
 * Maps each supported source language to the factories that build its parser, symbol collector,
 * reference provider and local resolve provider, packed together in one SymbolNameLanguageSupport
 * record. Each of the three component factories takes the same three arguments in the same order
 * (languageProvider, documentProvider, syntaxNodeProvider) and passes them unchanged to the
 * constructor. The parser factory takes no arguments. Kotlin, Python and Java construct their own
 * parser classes directly, while JavaScript, TypeScript and Go wrap a PSI parser through asParser
 * so that it has the same parser type as the others.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.go.GoEveryReferenceProvider
import ai.grazie.code.features.go.resolve.GoLocalResolveProvider
import ai.grazie.code.features.go.resolve.GoSymbolCollector
import ai.grazie.code.features.java.JavaEveryReferenceProvider
import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.javascript.JavascriptEveryReferenceProvider
import ai.grazie.code.features.javascript.resolve.JavascriptLocalResolveProvider
import ai.grazie.code.features.javascript.resolve.JavascriptSymbolCollector
import ai.grazie.code.features.kotlin.KotlinEveryReferenceProvider
import ai.grazie.code.features.kotlin.KotlinParser
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.PythonEveryReferenceProvider
import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.typescript.resolve.TypescriptLocalResolveProvider
import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.fleet.asParser

import fleet.com.goide.GoPsiParser
import fleet.com.intellij.javascript.JsxPsiParser

/**
 * Returns six entries in a fixed order (Kotlin, Python, Java, JavaScript, TypeScript, Go), each
 * Language appearing exactly once, and builds a fresh list on every call. Every factory is a
 * lambda, so each invocation constructs a new parser or provider instead of reusing one.
 * JavaScript and TypeScript both parse with JsxPsiParser and both use
 * JavascriptEveryReferenceProvider, while each has its own symbol collector and local resolve
 * provider. Supporting another language means adding one entry here that supplies all four
 * factories.
 */
internal fun getSymbolSupportedLanguages(): List<SymbolNameLanguageSupport> = listOf(
    SymbolNameLanguageSupport(
        language = Language.kotlin,
        createParser = { KotlinParser() },
        createSymbolCollector = { languageProvider, documentProvider, syntaxNodeProvider ->
            KotlinSymbolCollector(languageProvider, documentProvider, syntaxNodeProvider)
        },
        createReferenceProvider = { languageProvider, documentProvider, syntaxNodeProvider ->
            KotlinEveryReferenceProvider(languageProvider, documentProvider, syntaxNodeProvider)
        },
        createLocalResolveProvider = { languageProvider, documentProvider, syntaxNodeProvider ->
            KotlinLocalResolveProvider(languageProvider, documentProvider, syntaxNodeProvider)
        },
    ),
    SymbolNameLanguageSupport(
        language = Language.python,
        createParser = { PythonParser() },
        createSymbolCollector = { languageProvider, documentProvider, syntaxNodeProvider ->
            PythonSymbolCollector(languageProvider, documentProvider, syntaxNodeProvider)
        },
        createReferenceProvider = { languageProvider, documentProvider, syntaxNodeProvider ->
            PythonEveryReferenceProvider(languageProvider, documentProvider, syntaxNodeProvider)
        },
        createLocalResolveProvider = { languageProvider, documentProvider, syntaxNodeProvider ->
            PythonLocalResolveProvider(languageProvider, documentProvider, syntaxNodeProvider)
        },
    ),
    SymbolNameLanguageSupport(
        language = Language.java,
        createParser = { JavaParser() },
        createSymbolCollector = { languageProvider, documentProvider, syntaxNodeProvider ->
            JavaSymbolCollector(languageProvider, documentProvider, syntaxNodeProvider)
        },
        createReferenceProvider = { languageProvider, documentProvider, syntaxNodeProvider ->
            JavaEveryReferenceProvider(languageProvider, documentProvider, syntaxNodeProvider)
        },
        createLocalResolveProvider = { languageProvider, documentProvider, syntaxNodeProvider ->
            JavaLocalResolveProvider(languageProvider, documentProvider, syntaxNodeProvider)
        },
    ),
    SymbolNameLanguageSupport(
        language = Language.javaScript,
        createParser = { JsxPsiParser().asParser() },
        createSymbolCollector = { languageProvider, documentProvider, syntaxNodeProvider ->
            JavascriptSymbolCollector(languageProvider, documentProvider, syntaxNodeProvider)
        },
        createReferenceProvider = { languageProvider, documentProvider, syntaxNodeProvider ->
            JavascriptEveryReferenceProvider(languageProvider, documentProvider, syntaxNodeProvider)
        },
        createLocalResolveProvider = { languageProvider, documentProvider, syntaxNodeProvider ->
            JavascriptLocalResolveProvider(languageProvider, documentProvider, syntaxNodeProvider)
        },
    ),
    SymbolNameLanguageSupport(
        language = Language.typeScript,
        createParser = { JsxPsiParser().asParser() },
        createSymbolCollector = { languageProvider, documentProvider, syntaxNodeProvider ->
            TypescriptSymbolCollector(languageProvider, documentProvider, syntaxNodeProvider)
        },
        createReferenceProvider = { languageProvider, documentProvider, syntaxNodeProvider ->
            JavascriptEveryReferenceProvider(languageProvider, documentProvider, syntaxNodeProvider)
        },
        createLocalResolveProvider = { languageProvider, documentProvider, syntaxNodeProvider ->
            TypescriptLocalResolveProvider(languageProvider, documentProvider, syntaxNodeProvider)
        },
    ),
    SymbolNameLanguageSupport(
        language = Language.go,
        createParser = { GoPsiParser().asParser() },
        createSymbolCollector = { languageProvider, documentProvider, syntaxNodeProvider ->
            GoSymbolCollector(languageProvider, documentProvider, syntaxNodeProvider)
        },
        createReferenceProvider = { languageProvider, documentProvider, syntaxNodeProvider ->
            GoEveryReferenceProvider(languageProvider, documentProvider, syntaxNodeProvider)
        },
        createLocalResolveProvider = { languageProvider, documentProvider, syntaxNodeProvider ->
            GoLocalResolveProvider(languageProvider, documentProvider, syntaxNodeProvider)
        },
    ),
)
