package ai.grazie.code.features.jvm.completion

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

/**
 * Resolves an import of a Kotlin or Java file to the declarations it names in the Kotlin and Java files of the
 * project: the longest leading part of the name that is a package is taken as the package, the next part as the
 * declared name (every file of the package for `*`). The directories of a package come from [packageCache], else from
 * a search of directories named as the package, else from a text search of package directives; they are cached.
 */
open class JVMImportsResolver<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    private val fileSearch: FileSearchProvider<Path>,
    private val packageName: suspend (Path) -> String?,
    private val packageCache: SuspendableCache<String, List<Path>>,
    private val searchLimit: Int,
) {
    suspend fun resolve(path: Path, reference: ImportedQualifiedName): Flow<SourcePosition<Path>> {
        val parts = reference.name.split('.')
        for (packageSize in parts.size - 1 downTo 1) {
            val positions = packageFiles(parts.take(packageSize).joinToString(".")).flatMap { file ->
                if (file == path) emptyList() else declarations(file, parts[packageSize])
            }
            if (positions.isNotEmpty()) return positions.asFlow()
        }
        return emptyList<SourcePosition<Path>>().asFlow()
    }

    private suspend fun declarations(file: Path, name: String): List<SourcePosition<Path>> {
        if (name == "*") return listOf(SourcePosition(file, 0))
        val declaration = Regex("""\b(?:class|interface|object|enum|record|typealias|fun|val|var)\s+(?:<[^>]*>\s*)?(?:[\w.]+\.)?${Regex.escape(name)}\b""")
        val matches = textSearchProviderRegex.searchIn(file, declaration, recursive = false).toList()
        if (matches.isEmpty()) return emptyList()
        val lineStarts = fs.read(file).decodeToString().lineSequence().runningFold(0) { start, line -> start + line.length + 1 }.toList()
        return matches.map { SourcePosition(file, lineStarts[it.lineNumber] + it.startColumn) }
    }

    private suspend fun packageFiles(packageName: String): List<Path> {
        val directories = packageCache.get(packageName) ?: findPackageDirectories(packageName).also { packageCache.put(packageName, it) }
        return directories.flatMap { directory ->
            fs.list(directory).filter { fs.isFile(it) && languageProvider.language(it) in languages && packageName(it) == packageName }
        }
    }

    private suspend fun findPackageDirectories(packageName: String): List<Path> {
        val components = packageName.split('.')
        val byPath = fileSearch.searchFiles(components, FileSearchProvider.Type.Directories, searchLimit)
            .filter { directory -> components.asReversed().withIndex().all { (i, name) -> ancestor(directory, i)?.let(fs::name) == name } }
            .toList()
        if (byPath.isNotEmpty()) return byPath.distinct()
        return textSearchProviderPlain.searchEverywhere("package $packageName").take(searchLimit)
            .mapNotNull { match -> match.filePath.takeIf { packageName(it) == packageName }?.let(fs::parent) }
            .toList().distinct()
    }

    private fun ancestor(path: Path, level: Int): Path? = (0 until level).fold<Int, Path?>(path) { p, _ -> p?.let(fs::parent) }

    private companion object {
        val languages = setOf(Language.Kotlin, Language.KotlinScript, Language.Java)
    }
}
