package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import java.nio.file.Path

/**
 * How the Embark indexing client reads a project: its files, documents and languages, and the chunkers
 * that cut files into indexed entities. [repositoryProfileUploadEnabled] also sends the inputs of the
 * repository's profile after indexing.
 */
class EmbarkIndexingClientConfig(
    val fileSystemProvider: EmbFileSystemProvider<Path>,
    val documentProvider: EmbDocumentProvider<Path, Path>,
    val languageProvider: EmbLanguageProvider<Path>,
    val indexableEntityProviderFactories: List<IndexableEntityProviderFactory<*, Path>>,
    val repositoryProfileUploadEnabled: Boolean = true,
)
