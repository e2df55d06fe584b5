/*
 * Lists context files for Kotlin completion by package. PackageDirectories turns a package name
 * into directories: it tries the cache, then a search for directories shaped like the package,
 * then a text search for the package directive, both searches under one timeout. Both collectors
 * feed those directories to emitFiles, which emits each file once through a seen set kept for one
 * collection. The current-package collector starts from the file's own directory, and the imported
 * collector goes through the packages that the file's imports name.
 */
package ai.grazie.code.features.kotlin.completion.context.path

import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.strategies.FileContextCollectorHelper
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.files.model.components
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finds the directories of a package, remembering them in [packageCache]: first the workspace directories whose path
 * ends like the package (the package's root taken as where the current file's directory and package part), else the
 * directories of the files whose package directive names it, searched within [searchEverywhereTimeout].
 */
class PackageDirectories<Path>(
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val fileSearch: WorkspaceProvider.FileSearch<Path>,
    private val packageProvider: KotlinPackageProvider<Path>,
    private val packageCache: SuspendableCache<String, List<Path>>,
    private val searchEverywhereLimit: Int,
    private val searchEverywhereTimeout: Duration,
) {
    suspend fun find(currentFile: Path, packageName: String): List<Path> {
        // A cached list is returned as it is, even when empty, so later calls skip the search.
        packageCache.get(packageName)?.let { return it }
        // One timeout covers both strategies together; on timeout nothing is cached, so the next
        // call searches again.
        val found = withTimeoutOrNull(searchEverywhereTimeout) { byFilePath(currentFile, packageName) ?: byPackageDirective(packageName) }
            ?: return emptyList()
        return found.also { packageCache.put(packageName, it) }
    }

    private suspend fun byFilePath(currentFile: Path, packageName: String): List<Path>? {
        val directory = fileSystemProviderSelect.parent(currentFile) ?: return null
        val currentPackage = packageProvider.getPackageName(currentFile)?.split('.').orEmpty()
        // Counts how many trailing package parts equal the trailing directory names. Package a.b.c
        // in /src/x/b/c gives 2.
        val matching = currentPackage.asReversed().zip(directory.components(fileSystemProviderSelect).asReversed()).takeWhile { it.first == it.second }.size
        // Drops the parts above that match: with package a.b.c matching 2, the target a.b.d.e
        // becomes the path b/d/e.
        val target = packageName.split('.').drop(currentPackage.size - matching)
        // Nothing is left to search for, so null sends find to the package-directive search.
        if (target.isEmpty()) return null
        // Keeps only the directories whose last names spell the target; when none is left, null
        // also falls back.
        return fileSearch.searchFiles(target, WorkspaceProvider.FileSearch.Type.Directories, searchEverywhereLimit)
            .filter { it.components(fileSystemProviderSelect).takeLast(target.size) == target }
            .toList().distinct().takeIf { it.isNotEmpty() }
    }

    /**
     * Each hit's package is read again, so text such as `package a.bc` found for `a.b` is dropped.
     */
    private suspend fun byPackageDirective(packageName: String): List<Path> =
        textSearchProviderPlain.searchEverywhere("package $packageName").map { it.filePath }.toList().distinct()
            .filter { packageProvider.getPackageName(it) == packageName }
            .mapNotNull { fileSystemProviderSelect.parent(it) }
            .distinct()
}

/** The files of [languages] in [directories], each once, the file being completed left out. */
private suspend fun <Path> FlowCollector<ContextPath<Path>>.emitFiles(
    directories: List<Path>,
    path: Path,
    origin: String,
    languages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    seen: MutableSet<Path>,
) {
    // The seen set lives for one collection, so a file reached through several directories or
    // packages is emitted once.
    directories.forEach { directory ->
        fileSystemProviderSelect.list(directory).forEach { file ->
            if (file != path && fileSystemProviderSelect.isFile(file) && languageProvider.language(file)?.let { it in languages } == true && seen.add(file)) {
                emit(ContextPath(file, origin))
            }
        }
    }
}

/**
 * The other files of the current file's package: those in its directory, then those in the other directories of the
 * package. With [walkDirsHierarchy], the files of the directories nearby follow, nearest first.
 */
class KotlinCurrentPackagePathCollector<Path>(
    private val languages: LanguageSet,
    private val languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    private val packageProvider: KotlinPackageProvider<Path>,
    private val packageDirectories: PackageDirectories<Path>,
    private val walkDirsHierarchy: Boolean = false,
) : PathCollector<Path> {
    private val helper = FileContextCollectorHelper(fileSystemProviderSelect, workspaceProvider, languageProvider)

    override fun paths(path: Path, offset: Int): Flow<ContextPath<Path>> = flow {
        // A file with no parent directory yields nothing.
        val directory = fileSystemProviderSelect.parent(path) ?: return@flow
        val packageName = packageProvider.getPackageName(path)
        // The file's own directory always comes first; a file with no package uses only that
        // directory.
        val directories = listOf(directory) + packageName?.let { packageDirectories.find(path, it) }.orEmpty().filter { it != directory }
        val origin = if (walkDirsHierarchy) "PackageDistance" else "CurrentPackage"
        val seen = mutableSetOf<Path>()
        if (walkDirsHierarchy) {
            // Each directory from the helper is listed on its own, so files keep the helper's
            // order.
            helper.traverseAllProjectDirectoriesFrom(directories).collect { emitFiles(listOf(it), path, origin, languages, languageProvider, fileSystemProviderSelect, seen) }
        } else {
            emitFiles(directories, path, origin, languages, languageProvider, fileSystemProviderSelect, seen)
        }
    }
}

/** The files of the packages that the current file imports from, its own package left out. */
class KotlinImportedPathCollector<Path>(
    private val languages: LanguageSet,
    private val languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val packageProvider: KotlinPackageProvider<Path>,
    private val importsProvider: KotlinImportsProvider<Path>,
    private val packageDirectories: PackageDirectories<Path>,
) : PathCollector<Path> {
    override fun paths(path: Path, offset: Int): Flow<ContextPath<Path>> = flow {
        val ownPackage = packageProvider.getPackageName(path)
        val seen = mutableSetOf<Path>()
        // The file's own package is skipped; when the file has no package, none is skipped.
        importedPackages(importsProvider.collectImports(path).toList()).filter { it != ownPackage }.forEach { packageName ->
            emitFiles(packageDirectories.find(path, packageName), path, "Imported", languages, languageProvider, fileSystemProviderSelect, seen)
        }
    }

    /**
     * A name without a dot, such as `import Foo`, has no package and is dropped. `a.b.C` gives
     * `a.b`, but a nested `a.b.C.D` gives `a.b.C`.
     */
    companion object {
        /** The packages of import directives, in order, each once: `import a.b.C` and `import a.b.*` are of `a.b`. */
        fun importedPackages(imports: List<String>): List<String> = imports
            .map { it.removePrefix("import").trim().removeSuffix(";") }
            .mapNotNull { import -> (if (import.endsWith(".*")) import.removeSuffix(".*") else import.substringBeforeLast('.', "")).takeIf { it.isNotEmpty() } }
            .distinct()
    }
}
