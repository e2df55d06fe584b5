/*
 * Builds a repository map of a project by finding references in its source files and resolving
 * each one to a source position. The public function sets up a workspace filter, one syntax-node
 * provider shared by every reference, symbol and resolve component, a composed reference provider
 * and an offset-based resolver. It then hands each traversed file to a RepoMap and waits before
 * returning. The private helper builds the symbol index in full before it returns its resolver, so
 * indexing is done before any file is processed.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.features.common.completion.context.path.traverseAllProjectFilesFrom
import ai.grazie.code.features.java.JavaReferenceProvider
import ai.grazie.code.features.java.completion.context.javaPathsToIgnore
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.KotlinReferenceProvider
import ai.grazie.code.features.kotlin.completion.context.kotlinPathsToIgnore
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.PythonReferenceProvider
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.model.ComposedReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import java.nio.file.Path

suspend fun buildRepoMapOnAllReferences(
  projectPath: Path,
  cs: CoroutineScope,
  dispatcher: CoroutineDispatcher = Dispatchers.Default,
  concurrency: Int = RepoMap.DEFAULT_CONCURRENCY
): RepoMap<Path, SyntaxNode> {
  // Python has no entry here, so no Python-specific paths are ignored, and KotlinScript reuses the
  // Kotlin patterns. Because of that reuse, the Kotlin alternatives appear twice in the combined
  // regex, which does not change what it matches.
  val pathsToIgnore = mapOf(
    Language.Java to javaPathsToIgnore,
    Language.Kotlin to kotlinPathsToIgnore,
    Language.KotlinScript to kotlinPathsToIgnore
  )
  // Every ignore pattern becomes one alternative of a single combined regex
  val workspaceProvider = JVMWorkspaceProvider(
    setOf(projectPath),
    pathsToIgnore.values.joinToString("|", transform = { "(${it.pattern})" }).toRegex()
  )

  // This one instance is passed to every reference provider, symbol collector and local resolver
  // below. It maps Java, Kotlin and Python to their parser functions.
  val syntaxNodeProvider = CachedSyntaxNodeProvider(
    JVMLanguageProvider,
    JVMDocumentProvider,
    mapOf(
      Language.Java to { text: CharSequence -> parseJavaSyntax(text) },
      Language.Kotlin to { text: CharSequence -> parseKotlinSyntax(text) },
      Language.Python to { text: CharSequence -> parsePythonSyntax(text) }
    )
  )

  // toList collects the whole flow, so the file list is complete before the RepoMap is created.
  val files = traverseAllProjectFilesFrom(
    listOf(projectPath), JVMFileSystemProvider.ReadOnly, workspaceProvider
  ).toList()

  val referenceProvider = ComposedReferenceProvider<Path, SyntaxNode>(
    listOf(
      JavaReferenceProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
      KotlinReferenceProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
      PythonReferenceProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider)
    )
  )

  // This suspends until the symbol index inside buildResolveProvider has been built.
  val resolveProviderByOffset = buildResolveProvider(
    projectPath, syntaxNodeProvider, workspaceProvider
  )

  // Adapts the offset-based resolver to resolve syntax nodes by their start offset
  val resolveProvider = object : ResolveProvider<Path, SyntaxNode> {
    override suspend fun isApplicable(path: Path): Boolean {
      return resolveProviderByOffset.isApplicable(path)
    }

    override suspend fun resolve(path: Path, reference: SyntaxNode): Flow<SourcePosition<Path>> {
      // Only the node's start offset reaches the resolver. For example, a reference node starting
      // at offset 120 is resolved as offset 120L in the same path.
      return resolveProviderByOffset.resolve(path, reference.startOffset)
    }
  }

  val map = RepoMap(
    referenceProvider, resolveProvider,
    workspaceProvider, JVMFileSystemProvider.Select,
    cs, dispatcher, concurrency
  )

  // Each file is requested in traversal order, and the wait below comes only after the last
  // request. Returning without that wait could hand back a map whose requested files are not yet
  // processed.
  for (file in files) {
    map.processFile(file)
  }
  map.waitForRequestedFilesToBeProcessed()

  return map
}

/**
 * Returns a resolver that takes a character offset (Long) rather than a syntax node.
 */
private suspend fun buildResolveProvider(
  projectPath: Path,
  syntaxNodeProvider: SyntaxNodeProvider<Path>,
  workspaceProvider: JVMWorkspaceProvider
): ResolveProvider<Path, Long> {
  val collectors = listOf(
    JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
    KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
    PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider)
  )
  val symbolIndex = SymbolIndex(
    projectPath,
    collectors,
    JVMFileSystemProvider.Select,
    JVMFileSystemProvider.Read,
    JVMLanguageProvider,
    workspaceProvider
  )
  // The index is built here, before the local providers and resolver are created, so the returned
  // resolver starts with a populated index.
  symbolIndex.build()

  val providers = listOf(
    JavaLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
    KotlinLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
    PythonLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider)
  )
  // Combines the project-wide symbol index with the three per-language local resolvers.
  return DummyResolveProvider(
    symbolIndex, providers, JVMLanguageProvider, JVMDocumentProvider
  )
}
