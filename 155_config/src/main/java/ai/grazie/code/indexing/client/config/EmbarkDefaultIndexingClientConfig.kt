/*
 * Assembles the default set of indexable-entity provider factories that an indexing client uses
 * for files addressed by `Path`. Each supported language contributes a chunks factory and a
 * symbol-names factory, and TypeScript adds a third one for JSX. A general text chunks factory
 * closes the list. The code only constructs and lists these factories; choosing which factory
 * handles a given file happens wherever this list is consumed.
 */
package ai.grazie.code.indexing.client.config

import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.index.elements.DefaultTextIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.cpp.impl.CppIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.cpp.impl.CppIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.csharp.impl.CSharpIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.csharp.impl.CSharpIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.go.impl.GoIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.go.impl.GoIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.java.impl.JavaIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.java.impl.JavaIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.javascript.impl.JSIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.javascript.impl.JSIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.javascript.impl.TypeScriptIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.javascript.impl.TypeScriptIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.javascript.impl.TypeScriptJsxIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.kotlin.impl.KotlinIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.kotlin.impl.KotlinIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.php.impl.PhpIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.php.impl.PhpIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.python.impl.PythonIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.python.impl.PythonIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.rust.impl.RustIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.rust.impl.RustIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.scala.impl.ScalaIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.scala.impl.ScalaIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.shell.impl.ShellIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.shell.impl.ShellIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.swift.impl.SwiftIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.swift.impl.SwiftIndexableSymbolNamesProviderFactory

import java.nio.file.Path

/**
 * Holds 28 factory instances: two each for Kotlin, Java, Python, JavaScript, C#, PHP, Go, Rust,
 * C++, Shell, Scala and Swift, three for TypeScript, and one text factory. As a top-level `val`,
 * it is built once, when the property is first initialized, so every reader shares the same
 * factory objects. `listOf` keeps declaration order, so the text factory always comes last. The
 * star projection lets factories that produce different entity types share one list, as long as
 * each one works on `Path` inputs. To support a new language, add its factory constructors here;
 * any factory left out of this list is absent from the default configuration.
 */
val defaultIndexableEntityProviderFactories: List<IndexableEntityProviderFactory<*, Path>> = listOf(
    // Languages
    KotlinIndexableChunksProviderFactory(),
    KotlinIndexableSymbolNamesProviderFactory(),
    JavaIndexableChunksProviderFactory(),
    JavaIndexableSymbolNamesProviderFactory(),
    PythonIndexableChunksProviderFactory(),
    PythonIndexableSymbolNamesProviderFactory(),
    JSIndexableChunksProviderFactory(),
    JSIndexableSymbolNamesProviderFactory(),
    TypeScriptIndexableChunksProviderFactory(),
    TypeScriptJsxIndexableChunksProviderFactory(),
    TypeScriptIndexableSymbolNamesProviderFactory(),
    CSharpIndexableChunksProviderFactory(),
    CSharpIndexableSymbolNamesProviderFactory(),
    PhpIndexableChunksProviderFactory(),
    PhpIndexableSymbolNamesProviderFactory(),
    GoIndexableChunksProviderFactory(),
    GoIndexableSymbolNamesProviderFactory(),
    RustIndexableChunksProviderFactory(),
    RustIndexableSymbolNamesProviderFactory(),
    CppIndexableChunksProviderFactory(),
    CppIndexableSymbolNamesProviderFactory(),
    ShellIndexableChunksProviderFactory(),
    ShellIndexableSymbolNamesProviderFactory(),
    ScalaIndexableChunksProviderFactory(),
    ScalaIndexableSymbolNamesProviderFactory(),
    SwiftIndexableChunksProviderFactory(),
    SwiftIndexableSymbolNamesProviderFactory(),
    // Default text chunks
    DefaultTextIndexableChunksProviderFactory()
)
