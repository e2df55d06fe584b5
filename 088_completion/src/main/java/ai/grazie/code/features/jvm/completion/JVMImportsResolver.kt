/*
 * Maps one import name to source positions by trying ever shorter package prefixes. For each
 * prefix, PackageDirectories supplies directories, and their Kotlin, Kotlin script and Java files
 * that declare that package are kept. A regex search then finds the named declaration in each
 * file, and the first prefix with any position wins. Directory lookups are remembered in the
 * shared packageCache.
 */
package ai.grazie.code.features.jvm.completion

import ai.grazie.code.features.kotlin.completion.context.path.PackageDirectories
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList

/**
 * Resolves an import of a Kotlin or Java file to the declarations it names in the Kotlin and Java files of the
 * project: the longest leading part of the name that is a package is taken as the package, the next part as the
 * declared name (every file of the package for `*`). The directories of a package are found by [PackageDirectories].
 */
open class JVMImportsResolver<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    fileSearch: FileSearchProvider<Path>,
    private val packageProvider: KotlinPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    searchLimit: Int,
) {
    /**
     * Adapts the files-model search to the WorkspaceProvider interface that PackageDirectories
     * takes, mapping the type by its enum name.
     */
    private val directorySearch = object : WorkspaceProvider.FileSearch<Path> {
        override suspend fun searchFiles(pathQuery: List<String>, type: WorkspaceProvider.FileSearch.Type, limit: Int): Flow<Path> =
            fileSearch.searchFiles(pathQuery, ai.grazie.code.files.model.FileSearchProvider.Type.valueOf(type.name), limit)
    }
    /**
     * A search that times out after ten seconds returns no directories and is not cached.
     */
    private val packageDirectories = PackageDirectories(fs, textSearchProviderPlain, directorySearch, packageProvider, packageCache, searchLimit, 10.seconds)

    suspend fun resolve(path: Path, reference: ImportedQualifiedName): Flow<SourcePosition<Path>> {
        val parts = reference.name.split('.')
        // The longest package comes first, and one part is always left for the name. For `a.b.C`
        // it tries `a.b` for `C`, then `a` for `b`; a one-part name tries nothing.
        for (packageSize in parts.size - 1 downTo 1) {
            val packageName = parts.take(packageSize).joinToString(".")
            // A file counts only if it is a file of those languages, is not the importing file and
            // declares exactly this package.
            val positions = packageDirectories.find(path, packageName).flatMap { fs.list(it) }
                .filter { it != path && fs.isFile(it) && languageProvider.language(it) in languages && packageProvider.getPackageName(it) == packageName }
                .flatMap { declarations(it, parts[packageSize]) }
            if (positions.isNotEmpty()) return positions.asFlow()
        }
        return emptyList<SourcePosition<Path>>().asFlow()
    }

    private suspend fun declarations(file: Path, name: String): List<SourcePosition<Path>> {
        // A star import points at the start of each matching file.
        if (name == "*") return listOf(SourcePosition(file, 0))
        // The pattern allows a type-parameter list and a qualifier before the escaped name, so
        // `fun String.foo` matches `foo`.
        val declaration = Regex("""\b(?:class|interface|object|enum|record|typealias|fun|val|var)\s+(?:<[^>]*>\s*)?(?:[\w.]+\.)?${Regex.escape(name)}\b""")
        val matches = textSearchProviderRegex.searchIn(file, declaration, recursive = false).toList()
        if (matches.isEmpty()) return emptyList()
        // These are the start offsets of the lines, adding one character for each line break:
        // lines "ab" and "c" start at 0 and 3.
        val lineStarts = fs.read(file).decodeToString().lineSequence().runningFold(0) { start, line -> start + line.length + 1 }.toList()
        return matches.map { SourcePosition(file, lineStarts[it.lineNumber] + it.startColumn) }
    }

    private companion object {
        val languages = setOf(Language.Kotlin, Language.KotlinScript, Language.Java)
    }
}
