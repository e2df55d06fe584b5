package ai.grazie.code.features.repomap.imports

import ai.grazie.code.features.common.completion.context.path.traverseAllProjectFilesFrom
import ai.grazie.code.features.java.completion.context.javaPathsToIgnore
import ai.grazie.code.features.jvm.completion.JVMPackageIndexBuilder
import ai.grazie.code.features.kotlin.completion.context.kotlinPathsToIgnore
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.search.scan.ScanFileSearchProvider
import ai.grazie.code.files.model.search.scan.ScanTextSearchProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.utils.cache.Caching
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList

private const val PACKAGE_CACHE_SIZE: Int = 100_000

suspend fun buildRepoMapOnImports(
    projectPath: Path,
    cs: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    concurrency: Int = RepoMap.DEFAULT_CONCURRENCY,
): RepoMap<Path, ImportedQualifiedName> {
    val pathsToIgnore = mapOf(
        Language.java to javaPathsToIgnore,
        Language.kotlin to kotlinPathsToIgnore,
        Language.kotlinScript to kotlinPathsToIgnore,
    )
    val workspaceProvider = JVMWorkspaceProvider(
        setOf(projectPath),
        pathsToIgnore.values.joinToString("|") { "(${it.pattern})" }.toRegex(),
    )
    // Collected into a list because the files are walked twice: once for the package index and
    // once for the repo map.
    val files = traverseAllProjectFilesFrom(
        listOf(projectPath),
        JVMFileSystemProvider.ReadOnly,
        workspaceProvider
    ).toList()

    // The package index is built on the IO dispatcher while the search providers are set up, and
    // is awaited only when the resolver needs it.
    val jvmPackageCache = cs.async(Dispatchers.IO) {
        val jvmPackageCacheFile = Files.createTempFile("jvm-package-cache", ".jsonl")
        JVMPackageIndexBuilder.buildAndDumpTo(files.asFlow(), jvmPackageCacheFile, projectPath)

        val tempCache = Caching.suspendable(PACKAGE_CACHE_SIZE)
        JVMPackageIndexBuilder.populate(tempCache, projectPath, jvmPackageCacheFile)
        val jvmPackageCache = FrozenSuspendableCache(tempCache)

        // The dump is only needed to populate the cache; failure to delete it is ignored
        runCatching {
            // Deleted only after populate, which reads the dump.
            Files.delete(jvmPackageCacheFile)
        }
        jvmPackageCache
    }

    val plain = ScanTextSearchProvider.Plain(JVMFileSystemProvider.ReadOnly, workspaceProvider)
    val regex = ScanTextSearchProvider.Regex(JVMFileSystemProvider.ReadOnly, workspaceProvider)
    val fileSearch = ScanFileSearchProvider(JVMFileSystemProvider.Select, workspaceProvider)

    val resolveProvider = ImportComposedResolveProvider(
        languageProvider = JVMLanguageProvider,
        selectFileSystem = JVMFileSystemProvider.ReadOnly,
        plain = plain,
        regex = regex,
        fileSearch = fileSearch,
        workspaceProvider = workspaceProvider,
        documentProvider = JVMDocumentProvider,
        packageCache = jvmPackageCache.await(),
    )
    val repoMap = RepoMap(
        ImportComposedReferenceProvider(),
        resolveProvider,
        JVMFileSystemProvider.Select,
        cs,
        dispatcher,
        concurrency,
    )

    // Files are only queued here; the wait below makes sure every queued file is processed before
    // the map is returned.
    for (file in files) {
        repoMap.processFile(file)
    }
    repoMap.waitForRequestedFilesToBeProcessed()
    return repoMap
}
