/*
 * Resolves imported qualified names from Python files to source positions by delegating to one
 * PythonImportsResolver. That resolver is built from the file system, workspace, file search and
 * language providers plus a default configuration. Unlike the Kotlin counterpart, it receives no
 * text search, package provider or cache.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.features.python.completion.context.PythonImportsResolver
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.Flow
import java.nio.file.Path

class PythonImportResolveProvider(
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val fileSearch: FileSearchProvider<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val languageProvider: LanguageProvider<Path>,
) : ResolveProvider<Path, ImportedQualifiedName> {
    /**
     * This resolver is created once per provider with a default Configuration and shared by every
     * resolve call.
     */
    private val importsResolver = PythonImportsResolver<Path>(
        fs = fs,
        workspaceProvider = workspaceProvider,
        fileSearch = fileSearch,
        languageProvider = languageProvider,
        configuration = PythonImportsResolver.Configuration(),
    )

    /**
     * Any language other than Python returns false.
     */
    override suspend fun isApplicable(path: Path): Boolean {
        return languageProvider.language(path) == Language.python
    }

    /**
     * No language filter is applied here, so callers get whatever flow the resolver returns for
     * this path and reference.
     */
    override suspend fun resolve(path: Path, reference: ImportedQualifiedName): Flow<SourcePosition<Path>> {
        return importsResolver.resolve(path, reference)
    }
}
