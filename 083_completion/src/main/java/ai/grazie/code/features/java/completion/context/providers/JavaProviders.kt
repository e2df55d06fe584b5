package ai.grazie.code.features.java.completion.context.providers

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.charsByPath
import ai.grazie.code.insight.model.ImportedQualifiedName
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

/** The package that a Java file declares. */
interface JavaPackageProvider<Path> {
    /** The name in the file's package statement, or null without one. */
    suspend fun getPackageName(path: Path): String?
}

/** The names that a Java file imports. */
interface JavaImportsProvider<Path> {
    /** Each imported name, e.g. `a.b.C` of `import a.b.C;` and `a.b.*` of `import a.b.*;`. */
    suspend fun collectImports(path: Path): Flow<ImportedQualifiedName>
}

/** Reads the package statement by a regular expression. */
class RegexJavaPackageProvider<Path>(private val documentProvider: DocumentProvider<Path, *>) : JavaPackageProvider<Path> {
    override suspend fun getPackageName(path: Path): String? =
        documentProvider.charsByPath(path)?.let { PACKAGE.find(it)?.groupValues?.get(1) }

    private companion object {
        val PACKAGE = Regex("""(?m)^\s*package\s+([\w.]+)\s*;""")
    }
}

/** Reads the import statements by a regular expression; a static import names the imported member. */
class RegexJavaImportsProvider<Path>(private val documentProvider: DocumentProvider<Path, *>) : JavaImportsProvider<Path> {
    override suspend fun collectImports(path: Path): Flow<ImportedQualifiedName> {
        val text = documentProvider.charsByPath(path) ?: return emptyFlow()
        return IMPORT.findAll(text).map { ImportedQualifiedName(it.groupValues[1]) }.toList().asFlow()
    }

    private companion object {
        val IMPORT = Regex("""(?m)^\s*import\s+(?:static\s+)?([\w.]+(?:\.\*)?)\s*;""")
    }
}
