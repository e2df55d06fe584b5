/*
 * Gathers completion context from files near the requested file: the helper traverses files in the
 * configured languages starting from that file's parent directory, the requested file is dropped,
 * and each remaining file with a document becomes a CollectedContext tagged with NAME. Results are
 * produced lazily as a Flow.
 */
package ai.grazie.code.features.common.completion.strategies

import ai.grazie.code.features.common.completion.CollectedContext
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.mapNotNull

class PathDistanceStrategy<Path : Any, Document : Any>(
    private val languages: List<Language>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    private val documentProvider: DocumentProvider<Path, Document>,
    val languageProvider: LanguageProvider<Path>
) : ContextCollectionStrategy<Path> {
    override suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> {
        // A path with no parent yields an empty flow, so no traversal happens.
        val parent = fileSystemProviderSelect.parent(path) ?: return emptyFlow()

        // Files of the parent directory tree, except the requested file itself
        return fileContextCollectorHelper.traverseAllProjectFilesFrom(roots = listOf(parent), languages = languages)
            .filterNot { it == path }
            .mapNotNull { f ->
                val document = documentProvider.document(f) ?: return@mapNotNull null
                // Files without a document were skipped above; the whole text becomes the
                // context's single entry.
                val text = documentProvider.text(document).toString()
                CollectedContext(f, listOf(text), NAME)
            }
    }

    /**
     * Property initializers run during construction, so the helper exists before any
     * collectContexts call despite appearing later.
     */
    private val fileContextCollectorHelper = FileContextCollectorHelper(
        fileSystemProviderSelect,
        workspaceProvider,
        languageProvider,
    )

    companion object {
        // Labels every context this strategy emits.
        const val NAME = "PathDistance"

        fun description(language: String) = "$language files sorted by the distance in a project file tree"
    }
}
