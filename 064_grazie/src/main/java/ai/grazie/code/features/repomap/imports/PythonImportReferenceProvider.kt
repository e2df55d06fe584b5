/*
 * Maps a Python file to the files it imports, which serve as its references. isApplicable accepts
 * a path only when the injected language provider reports Python. collectReferences streams the
 * import paths found by one shared collector built from the injected providers.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.features.common.completion.context.path.paths
import ai.grazie.code.features.python.completion.context.path.PythonImportsPathCollector
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import java.nio.file.Path

class PythonImportReferenceProvider(
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val fileSearch: FileSearchProvider<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val importsProvider: PythonImportsProvider<Path>,
    private val languageProvider: LanguageProvider<Path>,
) : ReferenceProvider<Path, Path> {
    /**
     * Built once per instance with JVMLanguageProvider and the default configuration; the injected
     * languageProvider is used only by isApplicable.
     */
    private val pathCollector = PythonImportsPathCollector(
        JVMLanguageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        workspaceProvider,
        fileSearch,
        importsProvider,
        config = PythonImportsPathCollector.Configuration()
    )

    override suspend fun isApplicable(path: Path): Boolean = languageProvider.language(path) == Language.python

    /**
     * flowOn moves the collector's upstream work onto the IO dispatcher, while the map that keeps
     * only each result's path runs in the collecting context.
     */
    override suspend fun collectReferences(path: Path): Flow<Path> = pathCollector.paths(path, limit = 0)
        .flowOn(Dispatchers.IO)
        .map { it.path }

    /**
     * No reference text is supplied; null is returned for every pair.
     */
    override suspend fun text(path: Path, reference: Path): String? = null

}
