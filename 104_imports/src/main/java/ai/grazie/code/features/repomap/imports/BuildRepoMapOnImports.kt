/*
 * Builds a repo map in which each file's references are its imported names, resolved to the files
 * that define them. The public entry point picks one of two strategies. Search mode builds a JVM
 * package cache from a temporary index dump in the background and hands it to a composed,
 * search-based resolver. SymbolIndex mode parses Java, Kotlin and Python files into a symbol
 * index, then resolves each import by looking up its last name part and checking the qualifier.
 * Both strategies end in buildRepoMap, which requests every file and waits for all of them to
 * finish before returning the map.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.jvm.completion.JVMPackageIndexBuilder
import ai.grazie.code.features.kotlin.KotlinParser
import ai.grazie.code.features.kotlin.completion.KotlinPackageIndexBuilder
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinPackageProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.features.repomap.cli.WorkspaceSnapshot
import ai.grazie.code.features.resolve.MutableSymbolIndex
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSearchProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.jvm.JVMTextSearchProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.utils.cache.Caching
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/**
 * Capacity of the suspendable package cache built in Search mode.
 */
private const val PACKAGE_CACHE_SIZE: Int = 100_000

/** How the imports of a file are resolved: by searching the project's files, or through a symbol index of them. */
enum class ImportsMode { Search, SymbolIndex }

/**
 * Returns only once every file in the snapshot has been processed; dispatcher and concurrency are
 * passed unchanged to the RepoMap.
 */
suspend fun buildRepoMapOnImports(
    projectPath: Path,
    snapshot: WorkspaceSnapshot,
    cs: CoroutineScope,
    mode: ImportsMode = ImportsMode.Search,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    concurrency: Int = RepoMap.DEFAULT_CONCURRENCY,
): RepoMap<Path, ImportedQualifiedName> {
    val workspaceProvider = snapshot.workspaceProvider
    val files = snapshot.files
    // SymbolIndex mode returns here, so none of the package cache or search providers below are
    // built for it.
    if (mode == ImportsMode.SymbolIndex) return buildRepoMapOnImportsBySymbolIndex(files, workspaceProvider, cs, dispatcher, concurrency)

    // The cache is built on the IO dispatcher while the search providers below are set up; the
    // resolver construction awaits it, so a failure while building the cache is rethrown there.
    val jvmPackageCache = cs.async(Dispatchers.IO) {
        val jvmPackageCacheFile = Files.createTempFile("jvm-package-cache", ".jsonl")
        try {
            // The dump must be fully written before populate reads it back from the same temporary
            // file.
            JVMPackageIndexBuilder.buildAndDumpTo(files, jvmPackageCacheFile, projectPath)

            val jvmPackageCache = Caching.suspendable<String, List<Path>>(PACKAGE_CACHE_SIZE)
            KotlinPackageIndexBuilder.populate(jvmPackageCache, projectPath, jvmPackageCacheFile)
            jvmPackageCache
        } finally {
            // The dump is only needed to populate the cache; failure to delete it is ignored
            runCatching {
                Files.delete(jvmPackageCacheFile)
            }
        }
    }

    // Plain and Regex search share the same read, select and workspace providers and differ only
    // in how the text is matched.
    val plain = JVMTextSearchProvider.Plain(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider)
    val regex = JVMTextSearchProvider.Regex(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider)
    val fileSearch = JVMFileSearchProvider(JVMFileSystemProvider.Select, workspaceProvider)

    val resolveProvider = ImportComposedResolveProvider(
        languageProvider = JVMLanguageProvider,
        fs = JVMFileSystemProvider.ReadOnly,
        textSearchProviderPlain = plain,
        textSearchProviderRegex = regex,
        fileSearch = fileSearch,
        workspaceProvider = workspaceProvider,
        documentProvider = JVMDocumentProvider,
        jvmPackageCache = jvmPackageCache.await(),
    )
    return buildRepoMap(files, resolveProvider, workspaceProvider, cs, dispatcher, concurrency)
}

private suspend fun buildRepoMap(
    files: List<Path>,
    resolveProvider: ResolveProvider<Path, ImportedQualifiedName>,
    workspaceProvider: WorkspaceProvider<Path>,
    cs: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    concurrency: Int,
): RepoMap<Path, ImportedQualifiedName> {
    val repoMap = RepoMap(
        ImportComposedReferenceProvider(),
        resolveProvider,
        workspaceProvider,
        JVMFileSystemProvider.Select,
        cs,
        dispatcher,
        concurrency,
    )

    for (file in files) {
        repoMap.processFile(file)
    }
    // processFile only requests work, so without this wait the returned map could lack results for
    // some files.
    repoMap.waitForRequestedFilesToBeProcessed()
    return repoMap
}

/** Resolves an imported name to the definitions of its last part, in the symbol index, that its qualifier declares. */
private class SymbolIndexImportResolveProvider(private val symbolIndex: SymbolIndex<Path>) : ResolveProvider<Path, ImportedQualifiedName> {
    /**
     * Gives the declared package of non-Python files for the qualifier check.
     */
    private val packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider)

    /**
     * Files in any other language get no resolution from this provider.
     */
    override suspend fun isApplicable(path: Path): Boolean = JVMLanguageProvider.language(path) in symbolLanguages

    override suspend fun resolve(path: Path, reference: ImportedQualifiedName): Flow<SourcePosition<Path>> {
        // Leading dots are dropped only from the qualifier. "com.example.Foo" gives qualifier
        // "com.example" and looks up "Foo". "..pkg.mod" gives "pkg" and looks up "mod". A bare
        // "Foo" gives qualifier "".
        val qualifier = reference.name.trimStart('.').substringBeforeLast('.', "")
        // Hits in the importing file itself are dropped, and only hits whose file declares the
        // qualifier are kept.
        return symbolIndex.find(reference.name.substringAfterLast('.'))
            .filter { it.path != path && declaredIn(it.path, qualifier) }
            .asFlow()
    }

    private suspend fun declaredIn(file: Path, qualifier: String): Boolean =
        if (JVMLanguageProvider.language(file) == Language.Python) {
            // The file path becomes a dotted module name and matches either whole or as a dotted
            // suffix. "src/pkg/mod.py" gives "src.pkg.mod", which matches "pkg.mod" but not
            // "g.mod". "src/pkg/__init__.py" gives "src.pkg".
            file.toString().removeSuffix(".py").removeSuffix("/__init__").replace(File.separatorChar, '.')
                .let { it == qualifier || it.endsWith(".$qualifier") }
        } else {
            // A missing package counts as "", so such files match only references that have no
            // qualifier.
            packageProvider.getPackageName(file).orEmpty() == qualifier
        }
}

/**
 * Languages for which SymbolIndexImportResolveProvider reports itself applicable.
 */
private val symbolLanguages = setOf(Language.Java, Language.Kotlin, Language.KotlinScript, Language.Python)

private suspend fun buildRepoMapOnImportsBySymbolIndex(
    files: List<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    cs: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    concurrency: Int,
): RepoMap<Path, ImportedQualifiedName> {
    // One syntax node provider is shared by all three collectors; each parser is created through
    // its factory lambda.
    val syntaxNodeProvider = CachedSyntaxNodeProvider(
        JVMLanguageProvider,
        JVMDocumentProvider,
        mapOf(Language.Java to { JavaParser() }, Language.Kotlin to { KotlinParser() }, Language.Python to { PythonParser() }),
    )
    val symbolIndex = MutableSymbolIndex(
        listOf(
            JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        ),
        JVMFileSystemProvider.Select,
        JVMFileSystemProvider.Read,
        JVMLanguageProvider,
        workspaceProvider,
    )
    // The index is built from all files before the repo map starts, because resolve only queries
    // it and never adds to it.
    symbolIndex.build(files.asFlow())
    return buildRepoMap(files, SymbolIndexImportResolveProvider(symbolIndex), workspaceProvider, cs, dispatcher, concurrency)
}
