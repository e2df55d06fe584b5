/*
 * Collects the other files of the requested file's directory as completion context. It finds the
 * parent directory, lists its entries, keeps only files whose language is in the configured list,
 * loads each as a document and wraps its full text in a CollectedContext tagged with NAME. The
 * result is a lazy Flow, so listing and reading happen only as it is collected.
 */
package ai.grazie.code.features.common.completion.strategies

import ai.grazie.code.features.common.completion.CollectedContext
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapNotNull

class DirectoryStrategy<Path, Document>(
    private val languages: List<Language>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val documentProvider: DocumentProvider<Path, Document>,
    val languageProvider: LanguageProvider<Path>,
) : ContextCollectionStrategy<Path>
{
    companion object {
        const val NAME = "Directory"

        /**
         * For example, "Kotlin" yields "Kotlin files from the current directory".
         */
        fun description(language: String): String {
            return "$language files from the current directory"
        }
    }

    override suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> {
        // A path without a parent yields an empty flow instead of failing.
        val parent = fileSystemProviderSelect.parent(path) ?: return emptyFlow()

        return fileSystemProviderSelect.list(parent)
            .asFlow()
            .filter(fileSystemProviderSelect::isFile)
            .filter { languageProvider.language(it) in languages }
            // Skip files named like the one the completion was requested in
            .filter { fileSystemProviderRead.name(it) != fileSystemProviderRead.name(path) }
            .mapNotNull { file ->
                val document = documentProvider.document(file) ?: return@mapNotNull null
                // Each context holds the whole file text as one entry; files without a document
                // were dropped just above.
                val content = documentProvider.text(document).toString()

                CollectedContext(
                    file,
                    listOf(content),
                    NAME,
                )
            }
    }
}
