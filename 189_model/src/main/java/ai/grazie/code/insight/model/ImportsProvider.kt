package ai.grazie.code.insight.model

import kotlinx.coroutines.flow.Flow

/** The names that a file imports. */
interface ImportsProvider<Path> {
    suspend fun collectImports(path: Path): Flow<ImportedQualifiedName>
}

/** The package (or namespace) that a file declares. */
interface PackageProvider<Path> {
    suspend fun getPackageName(path: Path): String?
}

/** An imported name, e.g. `a.b.C` of `import a.b.C`. */
data class ImportedQualifiedName(val name: String)
