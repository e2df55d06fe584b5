package ai.grazie.code.features.python.completion.context

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.toList

/**
 * Resolves an imported Python name to the module that defines it: for `a.b.c`, the first of `a/b/c.py`,
 * `a/b/c/__init__.py`, `a/b.py`, `a/b/__init__.py`, ... that exists under a workspace root or the importing file's
 * directory (under the directory that the leading dots of a relative import name). Without one, modules whose path
 * ends as the name are searched.
 */
class PythonImportsResolver<Path>(
    private val fs: FileSystemProvider.Select<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fileSearch: FileSearchProvider<Path>,
    private val languageProvider: LanguageProvider<Path>,
    private val configuration: Configuration,
) {
    /** [searchLimit]: how many files the search by module path looks at. */
    data class Configuration(val searchLimit: Int = 50)

    suspend fun resolve(path: Path, reference: ImportedQualifiedName): Flow<SourcePosition<Path>> {
        val dots = reference.name.takeWhile { it == '.' }.length
        val parts = reference.name.drop(dots).split('.').filter { it.isNotEmpty() }
        val directory = fs.parent(path) ?: return emptyList<SourcePosition<Path>>().asFlow()
        val bases = if (dots > 0) {
            listOfNotNull((1 until dots).fold<Int, Path?>(directory) { dir, _ -> dir?.let(fs::parent) })
        } else {
            workspaceProvider.workspaceRoots().toList() + directory
        }
        for (size in parts.size downTo 1) {
            val module = parts.take(size)
            val found = bases.flatMap { base ->
                listOf(fs.joinPath(base, *module.dropLast(1).toTypedArray(), module.last() + ".py"), fs.joinPath(base, *module.toTypedArray(), "__init__.py"))
            }.firstOrNull { fs.isFile(it) && languageProvider.language(it) == Language.Python }
            if (found != null) return listOf(SourcePosition<Path>(found, 0)).asFlow()
        }
        if (dots > 0 || parts.isEmpty()) return emptyList<SourcePosition<Path>>().asFlow()
        val suffix = "/" + parts.joinToString("/") + ".py"
        return fileSearch.searchByGlob("**$suffix", FileSearchProvider.Type.Files, configuration.searchLimit)
            .filter { fs.toAbsolutePathString(it).replace('\\', '/').endsWith(suffix) && it != path }
            .toList().map { SourcePosition(it, 0) }.asFlow()
    }
}
