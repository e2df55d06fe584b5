/*
 * Decides whether a Kotlin file gets AI one-line completion and builds the request parameters for
 * it: the document is split at the caret into prefix and suffix, and snippets from other files are
 * added as context by the strategy chosen through ContextCollectionStrategy. prepareParameters
 * drives collectContexts, whose flow is cut off after contextCollectionTimeout. Several strategies
 * draw candidate files from collectNearbyFiles or collectImportedFiles. Both of those resolve
 * package names to directories through findPackageDirs, which tries a directory-path search first,
 * falls back to a text search for the package directive, and caches the result per package name in
 * packageCache.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.AiOneLineCompletionTaskFeature
import ai.grazie.code.features.common.completion.CollectedContext
import ai.grazie.code.features.common.completion.cachedIn
import ai.grazie.code.features.common.completion.prepareOneLineCompleteJetParams
import ai.grazie.code.features.common.completion.splitIntoPrefixAndSuffix
import ai.grazie.code.features.common.completion.strategies.DirectoryStrategy
import ai.grazie.code.features.common.completion.strategies.FileContextCollectorHelper
import ai.grazie.code.features.common.completion.strategies.FullLineRagContextStrategy
import ai.grazie.code.features.common.completion.strategies.IntersectionOverUnionStrategy
import ai.grazie.code.features.common.completion.strategies.PathDistanceStrategy
import ai.grazie.code.features.common.completion.strategies.RAGSettings
import ai.grazie.code.features.common.completion.strategies.RecentFilesSnippetsStrategy
import ai.grazie.code.features.common.completion.strategies.TFIDFStrategy
import ai.grazie.code.features.common.completion.strategies.succeededBy
import ai.grazie.code.features.common.completion.strategies.take
import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.features.kotlin.completion.KotlinAiCompletionFeature.ContextCollectionStrategy.*
import ai.grazie.code.features.kotlin.completion.providers.KotlinDeclarationsProvider
import ai.grazie.code.features.kotlin.completion.providers.KotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.providers.KotlinPackageProvider
import ai.grazie.code.features.kotlin.completion.providers.RegexKotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.providers.RegexKotlinPackageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.files.model.components
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.toList
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Wires the file, document, search, workspace and editor-activity providers into the context
 * strategies; the package and import providers default to regex-based readers over
 * documentProvider, and one instance of packageCache is shared by every findPackageDirs call.
 */
open class KotlinAiCompletionFeature<Path, Document>(
  internal val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
  internal val fileSystemProviderRead: FileSystemProvider.Read<Path>,
  internal val documentProvider: DocumentProvider<Path, Document>,
  internal val languageProvider: LanguageProvider<Path>,
  private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
  internal val textSearchProviderRegex: TextSearchProvider.Regex<Path>,
  private val workspaceProvider: WorkspaceProvider<Path>,
  private val fileSearch: WorkspaceProvider.FileSearch<Path>,
  private val editorActivityProvider: EditorActivityProvider<Path>,
  internal val declarationsProvider: KotlinDeclarationsProvider<Path>,
  internal val packageProvider: KotlinPackageProvider<Path> = RegexKotlinPackageProvider(documentProvider),
  private val importsProvider: KotlinImportsProvider<Path> = RegexKotlinImportsProvider(documentProvider),
  private val encoder: TextEncoder,
  internal val contextCollectionStrategy: ContextCollectionStrategy,
  private val contextCollectionTimeout: Duration = 500.milliseconds,
  internal val searchEverywhereLimit: Int = 50,
  internal val searchEverywhereTimeout: Duration = 300.milliseconds,
  // For combined IOU strategy
  private val iouThresholdForCombined: Double = 0.1,
  private val packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000)
) : AiOneLineCompletionTaskFeature<Path, CodeOneLineCompleteTask.Jet.Params> {
  /**
   * Shared by the strategies built here; collectNearbyFiles uses it to widen a set of package
   * directories into neighbouring project directories.
   */
  internal val fileContextCollectorHelper = FileContextCollectorHelper(
    fileSystemProviderSelect,
    workspaceProvider,
    languageProvider,
  )

  /**
   * Only Language.Kotlin qualifies here, even though kotlinLanguages also lists KotlinScript for
   * context collection.
   */
  override suspend fun applicableForOneLineCompletion(path: Path, offset: Int): Boolean =
    languageProvider.language(path) == Language.Kotlin

  override suspend fun taskID(path: Path, offset: Int): TaskID =
    CodeOneLineCompleteTask.name.tag(CodeOneLineCompleteTask.Jet.Kotlin.Default.tag)

  /**
   * Picks the single branch taken in collectContexts; File sends no extra context at all.
   */
  enum class ContextCollectionStrategy {
    File,
    Directory,
    PackageDistance,
    PathDistance,
    PackagePublicDeclarations,
    ImportedDeclarations,
    PackagePublicAndImportedDeclarations,
    IntersectionOverUnion,
    IouFileAndPackagePublicAndImportedDeclarations,
    TFIDF,
    RecentFilesSnippets,
    FullLineRag;

    // Directory and PathDistance take their text from the shared strategy classes, with "Kotlin"
    // filled in as the language name.
    val description: String
      get() = when (this) {
        File -> "Current file"
        Directory -> DirectoryStrategy.description("Kotlin")
        PathDistance -> PathDistanceStrategy.description("Kotlin")
        PackageDistance -> "Kotlin files from the current and nearby packages"
        PackagePublicDeclarations -> "Kotlin declarations from the current package"
        ImportedDeclarations -> "Kotlin declarations from files containing imported items"
        PackagePublicAndImportedDeclarations -> "PackagePublicDeclarations, then ImportedDeclarations"
        IntersectionOverUnion -> "top-10 files by IoU metric `len(file_lines & other_file_lines) / len(file_lines | other_file_lines)`"
        IouFileAndPackagePublicAndImportedDeclarations -> "One best Kotlin file by IoU metric if its IoU is greater or equal than a configurable threshold, then as by PackagePublicAndImportedDeclarations"
        TFIDF -> "top-5 files by TF-IDF metric among 20 nearest files"
        RecentFilesSnippets -> "Best snippets from recent files by fixed window IoU metric"
        FullLineRag -> "Best chunks from recent and nearby files by fixed window IoU metric"
      }
  }

  /**
   * Returns null when the file has no open document or no workspace root, so no request is built;
   * otherwise each context file is labelled with its path relative to that root.
   */
  override suspend fun prepareParameters(path: Path, offset: Int): CodeOneLineCompleteTask.Jet.Params? {
    val document = documentProvider.document(path) ?: return null
    val documentText = documentProvider.text(document).toString()
    val (prefix, suffix) = splitIntoPrefixAndSuffix(documentText, offset)
    // The root is looked up only after the document is read, so a file outside any workspace is
    // dropped at this point.
    val root = workspaceProvider.findWorkspaceRoot(path) ?: return null
    return prepareOneLineCompleteJetParams(
      encoder = encoder,
      prefix = prefix,
      suffix = suffix,
      file = path,
      contextFilesFlow = collectContexts(path, offset).takeUntilTimeout(contextCollectionTimeout),
    ) { contextFile -> fileSystemProviderSelect.relativePath(root, contextFile) }
  }

  /**
   * Open so that a subclass can add or replace strategies; every branch returns a flow, and the
   * timeout is applied later by prepareParameters.
   */
  open suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> {
    return when (contextCollectionStrategy) {
      File -> emptyFlow()
      Directory -> directoryStrategy().collectContexts(path, offset)
      PathDistance -> pathDistanceStrategy().collectContexts(path, offset)
      // Walks nearby packages and sends whole file texts rather than declarations; files with no
      // available document are skipped.
      PackageDistance -> collectNearbyFiles(path, walkDirsHierarchy = true).mapNotNull { file ->
        val document = documentProvider.document(file) ?: return@mapNotNull null
        CollectedContext(file, documentProvider.text(document).toString())
      }
      PackagePublicDeclarations -> PackagePublicDeclarationsStrategy().collectContexts(path, offset)
      ImportedDeclarations -> ImportedDeclarationsStrategy().collectContexts(path, offset)
      PackagePublicAndImportedDeclarations -> {
        val declarationsStrategy = PackagePublicDeclarationsStrategy()
        // The current package name is passed on so that the imported-declarations step skips
        // imports from this package, whose files the first step already covers.
        val packageName = packageProvider.getPackageName(path)
        declarationsStrategy.succeededBy(ImportedDeclarationsStrategy(packageName)).collectContexts(path, offset)
      }
      // A threshold of 0.0 admits every candidate file; the strategy's own timeout ends up 100 ms
      // shorter than the overall one.
      IntersectionOverUnion -> intersectionOverUnionStrategy(iouThreshold = 0.0, timeout = contextCollectionTimeout).collectContexts(path, offset)
      IouFileAndPackagePublicAndImportedDeclarations -> {
        // Half the overall timeout goes to IoU, and the helper takes off another 100 ms: with the
        // default 500 ms, IoU gets 250 ms, which becomes 150 ms.
        val declarationsStrategy = intersectionOverUnionStrategy(
          iouThreshold = iouThresholdForCombined,
          timeout = contextCollectionTimeout / 2,
        )
          .take(1)
          .succeededBy(PackagePublicDeclarationsStrategy())
        val packageName = packageProvider.getPackageName(path)
        declarationsStrategy.succeededBy(ImportedDeclarationsStrategy(packageName)).collectContexts(path, offset)
      }
      TFIDF -> tfIdfStrategy().collectContexts(path, offset)
      RecentFilesSnippets -> recentFilesSnippetsStrategy().collectContexts(path, offset)
      FullLineRag -> fullLineRagContextStrategy().collectContexts(path, offset)
    }
  }

  private fun directoryStrategy() =
    DirectoryStrategy(
      languages = kotlinLanguages,
      fileSystemProviderSelect = fileSystemProviderSelect,
      fileSystemProviderRead = fileSystemProviderRead,
      documentProvider = documentProvider,
      languageProvider = languageProvider,
    )

  private fun pathDistanceStrategy() =
    PathDistanceStrategy(
      languages = kotlinLanguages,
      fileSystemProviderSelect = fileSystemProviderSelect,
      workspaceProvider = workspaceProvider,
      documentProvider = documentProvider,
      languageProvider = languageProvider,
    )

  private fun intersectionOverUnionStrategy(
    iouThreshold: Double,
    timeout: Duration
  ) =
    IntersectionOverUnionStrategy(
      languages = kotlinLanguages,
      fileSystemProviderSelect = fileSystemProviderSelect,
      documentProvider = documentProvider,
      languageProvider = languageProvider,
      workspaceProvider = workspaceProvider,
      timeout = (timeout - 100.milliseconds).coerceAtLeast(Duration.ZERO),
      iouThreshold = iouThreshold,
    )

  /**
   * The timeout is passed by position after the named arguments.
   */
  private fun recentFilesSnippetsStrategy() =
    RecentFilesSnippetsStrategy(
      languages = kotlinLanguages,
      documentProvider = documentProvider,
      languageProvider = languageProvider,
      editorActivityProvider = editorActivityProvider,
      contextCollectionTimeout,
    )

  /**
   * Only Language.Kotlin is passed here, unlike the other strategies, which use kotlinLanguages;
   * RAGSettings uses its defaults.
   */
  private fun fullLineRagContextStrategy() =
    FullLineRagContextStrategy(
      languages = listOf(Language.Kotlin),
      documentProvider = documentProvider,
      languageProvider = languageProvider,
      fileSystemProviderSelect = fileSystemProviderSelect,
      workspaceProvider = workspaceProvider,
      editorActivityProvider = editorActivityProvider,
      encoder = encoder,
      timeout = contextCollectionTimeout,
      ragSettings = RAGSettings()
    )

  /**
   * Context is the public declarations of files in the current package's directories only, since
   * the directory hierarchy is not walked.
   */
  inner class PackagePublicDeclarationsStrategy : ai.grazie.code.features.common.completion.strategies.ContextCollectionStrategy<Path> {
    override suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> =
      collectNearbyFiles(path, walkDirsHierarchy = false)
        .map { file -> CollectedContext(file, declarationsProvider.publicDeclarations(file)) }
  }

  /**
   * Context is the public declarations of files in imported packages; excludingPackage, when set,
   * drops imports of that one package.
   */
  inner class ImportedDeclarationsStrategy(val excludingPackage: String? = null) : ai.grazie.code.features.common.completion.strategies.ContextCollectionStrategy<Path> {
    override suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> =
      collectImportedFiles(path, excludingPackage)
        .map { file -> CollectedContext(file, declarationsProvider.publicDeclarations(file)) }
  }

  /**
   * Gets the same 100 ms margin off contextCollectionTimeout as the IoU strategy, floored at zero.
   */
  private fun tfIdfStrategy(): TFIDFStrategy<Path, Document> {
    return TFIDFStrategy(
      languages = kotlinLanguages,
      fileSystemProviderSelect = fileSystemProviderSelect,
      documentProvider = documentProvider,
      languageProvider = languageProvider,
      workspaceProvider = workspaceProvider,
      timeout = (contextCollectionTimeout - 100.milliseconds).coerceAtLeast(Duration.ZERO)
    )
  }

  /**
   * Collects only those files, which are located in the nearby package.
   * It also *tries* to collect neighbouring directories' Kotlin files, even when
   * the naming of packages and directories is inconsistent (e.g., package twin.distance...
   * is stored in twin/distance/ directory (starting already from twin for sample/twin/distance)
   */
  suspend fun collectNearbyFiles(fileAddress: Path, walkDirsHierarchy: Boolean): Flow<Path> {
    // A file without a parent directory has no neighbours, so the flow is empty.
    val parentDir = fileSystemProviderSelect.parent(fileAddress) ?: return emptyFlow()
    val originalPackage = packageProvider.getPackageName(fileAddress)
    // Without a package directive only the file's own directory is used; otherwise the package's
    // directories are found and the parent directory is emitted first, with its later copy
    // filtered out so it appears once.
    val packageFilterDirs = when {
      originalPackage == null -> flowOf(parentDir)
      else -> findPackageDirs(fileAddress, originalPackage)
        .filter { it != parentDir }
        .onStart { emit(parentDir) } // to make sure we always accept same-package dirs
    }
    return packageFilterDirs
      .let {
        // toList waits for the whole directory flow before the walk starts, so the package search
        // must finish before any file is emitted in this mode.
        if (walkDirsHierarchy)
          // `traverseAllProjectDirectoriesFrom` traverses all the project-wide directories starting from the file's directory.
          // It doesn't squash the requests amount, but the result set of folders is without gaps, i.e, it's a group of nearby packages, not just the same one
          fileContextCollectorHelper.traverseAllProjectDirectoriesFrom(it.toList())
        else it
      }
      // We need here `flatMapConcat` to stop adding new directories once enough is obtained
      .flatMapConcat { dir -> kotlinLanguages.asFlow().flatMapConcat { lang -> fileSystemProviderSelect.filesInDirRecursively(dir, lang) } }
      .filter { it != fileAddress }
  }

  /**
   * Collect files which are available via imports in a file, returning the set of those files
   */
  suspend fun collectImportedFiles(fileAddress: Path, excludingPackage: String? = null): Flow<Path> {
    // Import lines are grouped by package so that each imported package is resolved to directories
    // once, however many names it imports.
    val importsFlow = importsProvider.collectImports(fileAddress)
    val importsByPackage = groupImportsByPackage(importsFlow)
    // flatMapMerge runs the packages and directories concurrently, so files arrive in no fixed
    // order, and a file reachable from two packages may be emitted twice.
    return importsByPackage.entries.asFlow()
      .filter { it.key != excludingPackage }
      .flatMapMerge { (pkg, _) ->
        findPackageDirs(fileAddress, pkg).flatMapMerge { dir ->
          kotlinLanguages.asFlow().flatMapMerge { lang -> fileSystemProviderSelect.filesInDirRecursively(dir, lang) }
        }.filter { it != fileAddress }
      }
  }

  /**
   * Path search is tried first with up to 50 results; a null from it, not an empty flow, triggers
   * the text search.
   */
  private suspend fun findPackageDirs(currentAddress: Path, packageName: String): Flow<Path> {
    val packageDirs = findPackageDirsByFilePathSearch(currentAddress, packageName, limit = 50)
                      ?: findPackageDirsByPackageDirectiveTextSearch(packageName)
    // The cache key is the package name alone, so directories found for one package are reused for
    // later requests from any file.
    return packageDirs.cachedIn(packageCache, packageName)
  }

  /**
   * Tries to find package directories using file path search.
   *
   * It will not work properly in the rare case when root path of the project and package root path have different names.
   *
   * E.g. project root: `.../test-kotlin-root` and root package: `com.example`:
   *  ```
   *  test-kotlin-root
   *  └── com
   *      └── example
   *  ```
   * So packages will be properly recognized as `com.example`.
   *
   * But if the root directory name is different from the root package "root": `.../test-kotlin2`
   *    ```
   *    test-kotlin2
   *    └── com
   *        └── example
   *
   *    ```
   * then all packages will be recognized additionally with "root" prefix `root.com.example`.
   */
  internal suspend fun findPackageDirsByFilePathSearch(currentAddress: Path, packageName: String, limit: Int): Flow<Path>? {
    // A null here sends findPackageDirs to the text-search fallback.
    val currentDirAddress = fileSystemProviderSelect.parent(currentAddress) ?: return null
    // A file with no package directive gives an empty list, so no components are treated as
    // imaginary.
    val currentPackageComponents = packageProvider.getPackageName(currentAddress)?.split('.').orEmpty()
    // Counts leading package components that do not appear as directories, by matching package and
    // directory components from the end. Package root.com.example in directory
    // test-kotlin2/com/example matches example and com, so 3 - 2 = 1 imaginary component; package
    // com.example in .../com/example gives 2 - 2 = 0.
    val numberOfImaginaryPackages = currentPackageComponents.size - currentPackageComponents
      .asReversed().zip(
        currentDirAddress.components(fileSystemProviderSelect, fileSystemProviderRead).asReversed()
      ).takeWhile {
        it.first == it.second
      }.size
    // With one imaginary component, target package root.com.foo becomes the directory components
    // [com, foo]; a target with no more components than that count becomes empty.
    val targetDirComponents = packageName.split('.').drop(numberOfImaginaryPackages)
    // when targetDirComponents become empty, it means that the current file's package is inside target package
    if (targetDirComponents.isNotEmpty()) {
      // Directory search results are kept only when their last components equal the target
      // components exactly, so a directory named foo outside com is rejected.
      return fileSearch.searchFiles(targetDirComponents, WorkspaceProvider.FileSearch.Type.Directories, limit)
        .filter { dir ->
          // keep only directories whose trailing path components match the target package
          dir.components(fileSystemProviderSelect, fileSystemProviderRead)
            .takeLast(targetDirComponents.size) == targetDirComponents
        }
        .distinctUntilChanged() // for more efficiency
    }
    // An empty target also returns null, so the text search handles that package.
    return null
  }

  /**
   * A plain-text hit on "package X" can also be a longer package with the same prefix, so each
   * file's parsed package must equal the name exactly before its directory is used;
   * distinctUntilChanged drops only consecutive repeats of a directory.
   */
  internal suspend fun findPackageDirsByPackageDirectiveTextSearch(packageName: String): Flow<Path> {
    return with(TextSearchProvider) {
      textSearchProviderPlain
        .searchEverywhere("package $packageName")
        .distinctPaths()
        .filter { file -> packageProvider.getPackageName(file) == packageName }
        .mapNotNull { file -> fileSystemProviderSelect.parent(file) }
        .distinctUntilChanged()
    }
  }

  companion object {
    /**
     * Both Kotlin and Kotlin script files are searched when file sets are gathered.
     */
    val kotlinLanguages = listOf(Language.Kotlin, Language.KotlinScript)

    /**
     * Each import is stripped of the keyword, a trailing semicolon and a trailing wildcard, then
     * split at its last dot. "import com.example.Foo;" gives com.example to Foo, and "import
     * com.example.*" gives com to example.
     */
    internal suspend fun groupImportsByPackage(importDirectives: Flow<String>): Map<String, List<String>> {
      val packagesToImportedFiles = importDirectives
        .map { importText ->
          importText.removePrefix("import").trim().removeSuffix(";").removeSuffix(".*")
        }
        .filter { it.isNotEmpty() }
        .mapNotNull { importPath ->
          val packageName = importPath.substringBeforeLast('.', "")
          // An import with no dot, such as "import Foo", has no package and is dropped.
          if (packageName.isEmpty()) null else packageName to importPath.substringAfterLast('.')
        }
        .toList()

      // groupBy keeps packages in order of first appearance, and distinct removes names imported
      // twice from one package.
      return packagesToImportedFiles
        .groupBy({ it.first }, { it.second })
        .mapValues { (_, declarations) -> declarations.distinct() } // use distinct just to be sure...
    }
  }
}
