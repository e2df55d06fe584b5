/*
 * Builds the java.nio.file.Path implementation of InternalFileIndexingClient. createIndexingClient
 * passes every argument straight to DefaultInternalFileIndexingClient with no checks or changes.
 * This makes it the single place where callers choose providers, clients, stats and flags.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.index.ChunkMetadataProvider
import ai.grazie.code.indexing.index.IndexableFileProvider
import ai.grazie.code.indexing.index.IndexableFileProviderImpl
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.provider.IndexingStats
import java.nio.file.Path

object InternalFileIndexingClientFactory {
    /**
     * Callers that omit the trailing arguments get these defaults: IndexableFileProviderImpl as
     * the file provider, no metadata provider, no job parameters, and repository profile upload
     * enabled.
     */
    fun createIndexingClient(indexDescriptor: IndexDescriptor,
                             fileSystemProvider: EmbFileSystemProvider<Path>,
                             documentProvider: EmbDocumentProvider<Path, Path>,
                             languageProvider: EmbLanguageProvider<Path>,
                             indexableEntityProviderFactories: List<IndexableEntityProviderFactory<*, Path>>,
                             indexingStats: IndexingStats?, indexingClient: IndexingClient, searchClient: SearchClient,
                             optimizationMode: OptimizationMode, readFromGitRevision: Boolean,
                             indexableFileProvider: IndexableFileProvider<Path> = IndexableFileProviderImpl,
                             metaProvider: ChunkMetadataProvider? = null, indexJobParams: IndexJobParams? = null,
                             repositoryProfileUploadEnabled: Boolean = true,
    ): InternalFileIndexingClient<Path> {
        // The arguments up to indexJobParams are positional, so they must follow the constructor's
        // parameter order; a swap between arguments of the same type would still compile.
        // optimizationMode and repositoryProfileUploadEnabled are passed by name.
        return DefaultInternalFileIndexingClient(
            indexingClient, searchClient, indexDescriptor, fileSystemProvider, documentProvider, languageProvider,
            indexableEntityProviderFactories, indexingStats, readFromGitRevision, indexableFileProvider, metaProvider,
            indexJobParams, optimizationMode = optimizationMode, repositoryProfileUploadEnabled = repositoryProfileUploadEnabled,
        )
    }
}
