/*
 * Reads a Python file's imports, resolves each one to module files through
 * `PythonImportsResolver`, and emits every module found as an "Imported" context path. A shared
 * cache sits in front of the resolver, keyed by the importing directory and the import name. A
 * module is emitted at most once per `paths` call, and the file itself is never emitted.
 */
package ai.grazie.code.features.python.completion.context.path

import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.python.completion.context.PythonImportsResolver
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeoutOrNull

/** The Python modules that a file imports, each once; the modules of an import are looked for within [searchEverywhereTimeout] and cached by the file's directory and the import, as both decide what is found. */
class PythonImportsPathCollector<Path>(
    languageProvider: LanguageProvider<Path>,
    private val fileSystemProvider: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    searchProvider: FileSearchProvider<Path>,
    private val importsProvider: PythonImportsProvider<Path>,
    private val searchCache: SuspendableCache<ImportedQualifiedName, List<Path>>,
    private val searchEverywhereTimeout: Duration,
) : PathCollector<Path> {
    /**
     * Built with the default `Configuration`, so the fallback search by module path looks at up to
     * 50 files.
     */
    private val resolver = PythonImportsResolver(fileSystemProvider, workspaceProvider, searchProvider, languageProvider, PythonImportsResolver.Configuration())

    override fun paths(path: Path, offset: Int): Flow<ContextPath<Path>> = flow {
        // Lives across all imports of one call, so a module reached by two imports is emitted
        // once.
        val seen = mutableSetOf<Path>()
        // Becomes part of the cache key. A null parent puts "null" before the colon.
        val directory = fileSystemProvider.parent(path)?.let(fileSystemProvider::toAbsolutePathString)
        // `distinct()` avoids resolving the same import twice in one call.
        importsProvider.collectImports(path).toList().distinct().forEach { import ->
            val key = ImportedQualifiedName("$directory:${import.name}")
            // On a cache miss, the resolver runs under the timeout. A timeout yields null, so
            // nothing is cached and a later call tries again. An empty result, by contrast, is
            // cached.
            val modules = searchCache.get(key)
                ?: withTimeoutOrNull(searchEverywhereTimeout) { resolver.resolve(path, import).map { it.path }.toList() }?.also { searchCache.put(key, it) }
                ?: emptyList()
            // `seen.add` returns false for a module already emitted, which filters out repeats.
            modules.filter { it != path && seen.add(it) }.forEach { emit(ContextPath(it, "Imported")) }
        }
    }
}
