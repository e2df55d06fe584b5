/*
 * Builds a directory-based context collection strategy for the JVM that handles Kotlin, Java,
 * Python, JavaScript and TypeScript sources under one root. Every reference provider, symbol
 * collector and local resolver shares one CachedSyntaxNodeProvider, so they all get syntax nodes
 * from the same source. The reference provider finds references in a file, and the resolve
 * provider maps each reference to source positions through a symbol index. The index must be built
 * before any resolution. A lazy delegate does this on the first isApplicable or resolve call, and
 * everything is then passed to the generic legacyDirectoryRepomapStrategy overload.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.features.java.JavaReferenceProvider
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.javascript.JavascriptReferenceProvider
import ai.grazie.code.features.javascript.resolve.JavascriptLocalResolveProvider
import ai.grazie.code.features.javascript.resolve.JavascriptSymbolCollector
import ai.grazie.code.features.kotlin.KotlinParser
import ai.grazie.code.features.kotlin.KotlinReferenceProvider
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.features.python.PythonReferenceProvider
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.repomap.completion.context.strategy.legacyDirectoryRepomapStrategy
import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.features.typescript.TypescriptReferenceProvider
import ai.grazie.code.features.typescript.resolve.TypescriptLocalResolveProvider
import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.model.ComposedReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import java.nio.file.Path

import kotlin.time.Duration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/**
 * Assembles the components and forwards preScoreLimit, softTimeout and configurations unchanged.
 * softTimeout has no default, so every caller must supply it.
 */
fun legacyDirectoryRepomapStrategy(
  root: Path,
  pathsToIgnore: Regex?,
  configurations: Map<String, Any?> = emptyMap(),
  preScoreLimit: Int = Int.MAX_VALUE,
  softTimeout: Duration
): LegacyContextCollectionStrategy<Path> {
  val languageProvider = JVMLanguageProvider
  val textProvider = JVMDocumentProvider
  // The map values are factory lambdas, not parser instances, so the node provider decides when to
  // construct a parser. The JavaScript and TypeScript PSI parsers are adapted with asParser so
  // that they fit the same parser type as the other three.
  val cacheNodeProvider = CachedSyntaxNodeProvider(
    languageProvider = languageProvider,
    documentProvider = textProvider,
    parsers = mapOf(
      Language.Kotlin to { KotlinParser() },
      Language.Java to { JavaParser() },
      Language.Python to { PythonParser() },
      Language.JavaScript to { JsxPsiParser().asParser() },
      Language.TypeScript to { TxPsiParser().asParser() }
    )
  )
  // The workspace holds only the single given root. The same workspaceProvider goes to both the
  // symbol index and the final strategy, so pathsToIgnore applies to indexing and to context
  // collection alike.
  val workspaceProvider = JVMWorkspaceProvider(roots = setOf(root), pathsToIgnore = pathsToIgnore)
  // Combines the five per-language reference providers behind one interface. Each one is built
  // with the same language, document and syntax node providers.
  val referenceProvider = ComposedReferenceProvider(
    providers = listOf(
      KotlinReferenceProvider(
        languageProvider = JVMLanguageProvider, documentProvider = JVMDocumentProvider,
        syntaxNodeProvider = cacheNodeProvider
      ),
      JavaReferenceProvider(
        languageProvider = JVMLanguageProvider, documentProvider = JVMDocumentProvider,
        syntaxNodeProvider = cacheNodeProvider
      ),
      PythonReferenceProvider(
        languageProvider = JVMLanguageProvider, documentProvider = JVMDocumentProvider,
        syntaxNodeProvider = cacheNodeProvider
      ),
      JavascriptReferenceProvider(
        languageProvider = JVMLanguageProvider, documentProvider = JVMDocumentProvider,
        syntaxNodeProvider = cacheNodeProvider
      ),
      TypescriptReferenceProvider(
        languageProvider = JVMLanguageProvider, documentProvider = JVMDocumentProvider,
        syntaxNodeProvider = cacheNodeProvider
      )
    )
  )
  // Adapts DummyResolveProvider, which resolves by offset, to the ResolveProvider<Path,
  // SyntaxNode> shape the strategy expects.
  val resolveProvider = object : ResolveProvider<Path, SyntaxNode> {
    // The symbol index is built on first use, blocking the calling thread.
    private val dummyResolveProvider by lazy {
      // The index scans the same root with one collector per language, reading files through the
      // JVM file system providers.
      val symbolIndex = SymbolIndex(
        root = root,
        symbolCollectors = listOf(
          KotlinSymbolCollector(
            languageProvider = JVMLanguageProvider,
            documentProvider = JVMDocumentProvider,
            syntaxNodeProvider = cacheNodeProvider
          ),
          JavaSymbolCollector(
            languageProvider = JVMLanguageProvider,
            documentProvider = JVMDocumentProvider,
            syntaxNodeProvider = cacheNodeProvider
          ),
          PythonSymbolCollector(
            languageProvider = JVMLanguageProvider,
            documentProvider = JVMDocumentProvider,
            syntaxNodeProvider = cacheNodeProvider
          ),
          JavascriptSymbolCollector(
            languageProvider = JVMLanguageProvider,
            documentProvider = JVMDocumentProvider,
            syntaxNodeProvider = cacheNodeProvider
          ),
          TypescriptSymbolCollector(
            languageProvider = JVMLanguageProvider,
            documentProvider = JVMDocumentProvider,
            syntaxNodeProvider = cacheNodeProvider
          )
        ),
        selectFileSystem = JVMFileSystemProvider.Select,
        readFileSystem = JVMFileSystemProvider.Read,
        languageProvider = JVMLanguageProvider,
        workspaceProvider = workspaceProvider
      )
      // build is a suspend call, but a lazy initializer is not a coroutine context, so runBlocking
      // bridges the two. A by lazy delegate in its default synchronized mode makes concurrent
      // first callers wait for one build. If build throws, the exception escapes this access and a
      // later access runs the initializer again.
      runBlocking {
        symbolIndex.build()
      }
      // Combines the global symbol index with one local resolver per language, so resolution can
      // use both symbols defined across the project and symbols that are local to the file.
      DummyResolveProvider(
        symbolIndex = symbolIndex,
        localSymbolResolvers = listOf(
          KotlinLocalResolveProvider(
            languageProvider = JVMLanguageProvider,
            documentProvider = JVMDocumentProvider,
            syntaxNodeProvider = cacheNodeProvider
          ),
          JavaLocalResolveProvider(
            languageProvider = JVMLanguageProvider,
            documentProvider = JVMDocumentProvider,
            syntaxNodeProvider = cacheNodeProvider
          ),
          PythonLocalResolveProvider(
            languageProvider = JVMLanguageProvider,
            documentProvider = JVMDocumentProvider,
            syntaxNodeProvider = cacheNodeProvider
          ),
          JavascriptLocalResolveProvider(
            languageProvider = JVMLanguageProvider,
            documentProvider = JVMDocumentProvider,
            syntaxNodeProvider = cacheNodeProvider
          ),
          TypescriptLocalResolveProvider(
            languageProvider = JVMLanguageProvider,
            documentProvider = JVMDocumentProvider,
            syntaxNodeProvider = cacheNodeProvider
          )
        ),
        languageProvider = languageProvider,
        documentProvider = textProvider
      )
    }

    // The first call to this method or to resolve triggers the full index build.
    override suspend fun isApplicable(fileLocation: Path): Boolean {
      return dummyResolveProvider.isApplicable(fileLocation)
    }

    // Only the reference's start offset is passed on; for example, a reference node spanning
    // offsets 120 to 127 is resolved at offset 120.
    override suspend fun resolve(fileLocation: Path, reference: SyntaxNode): Flow<SourcePosition<Path>> {
      return dummyResolveProvider.resolve(fileLocation, reference.startOffset)
    }
  }

  // Delegates to the generic overload with the JVM file system select and read providers and the
  // components built above.
  return legacyDirectoryRepomapStrategy(
    fileSystemProviderSelect = JVMFileSystemProvider.Select,
    fileSystemProviderRead = JVMFileSystemProvider.Read,
    workspaceProvider = workspaceProvider,
    referenceProvider = referenceProvider,
    resolveProvider = resolveProvider,
    documentProvider = textProvider,
    preScoreLimit = preScoreLimit,
    softTimeout = softTimeout,
    configurations = configurations,
  )
}
