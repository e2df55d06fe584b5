/*
 * Indexes a project over local file paths in up to two passes: a bottom-up first pass under a
 * descriptor derived from the configured one, then, when a second-pass descriptor exists, a
 * top-to-bottom pass that reads the first pass's results. Before each pass the indexing client is
 * asked to store the snapshot, and a false reply skips that pass. Otherwise raptorConfig builds a
 * per-pass execution config, the pass runs, and the snapshot is finalized for that pass's
 * descriptor. Snapshot removal goes through the same indexing client, and cancellation is always
 * refused.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.chunk.indexableEntityProviders
import ai.grazie.code.indexing.index.indexingClient.InternalFileIndexingClient
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexEnvironment
import ai.grazie.code.indexing.model.client.BaseIndexingApi
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.client.RaptorMetadataApi
import ai.grazie.code.indexing.model.exceptions.IndexingException
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.provider.EmbeddingProviderFactory
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesDocumentProvider
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesProviderBuilder

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import java.nio.file.Path

import kotlinx.coroutines.coroutineScope

/**
 * Implements the file indexing client for Path-based projects; indexingClient must also implement
 * RaptorMetadataApi and BaseIndexingApi, since both casts below fail at runtime otherwise.
 */
class RaptorInternalFileIndexingClient(
    internal val indexingClient: IndexingClient,
    private val apiGatewayClient: SuspendableAPIGatewayClient,
    private val grazieProviders: EmbeddingProviderFactory,
    private val createLlmExecutor: (SuspendableAPIGatewayClient, String) -> LLMExecutor,
    internal val indexDescriptor: IndexDescriptor,
    private val fileReadProvider: EmbFileSystemProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, Path>,
    private val languageProvider: EmbLanguageProvider<Path>,
    private val indexableEntityProviderFactories: List<IndexableEntityProviderFactory<*, Path>>,
) : InternalFileIndexingClient<Path> {
    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Descriptor under which first-pass results are stored and later read by the second pass.
     */
    internal val firstPassDescriptor = RaptorDescriptorUtils.firstPass(indexDescriptor)
    /**
     * Null means the configured descriptor has no second pass, so indexProject stops after the
     * first pass.
     */
    internal val secondPassDescriptor = RaptorDescriptorUtils.secondPassOrNull(indexDescriptor)

    /**
     * Builds the execution config for one pass; descriptor chooses the chat model for the LLM
     * executor and is stored in the config, so each pass gets its own config.
     */
    suspend fun raptorConfig(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitProviders: EmbGitProviders<Path>?,
        isGitEnabled: Boolean,
    ): RaptorExecutionConfig {
        // The snapshot revision is what the git-aware local files provider is built against.
        val rev = snapshot.rev

        val gitLocalFilesProvider = GitLocalFilesProviderBuilder.buildProvider(
            projectDir,
            isGitEnabled,
            fileReadProvider,
            documentProvider,
            gitProviders,
            rev,
            null,
            false
        )

        // use closes the git local files provider when this block returns or throws, so it lives
        // only while the entity providers and config are being built.
        return gitLocalFilesProvider.use { gitLocalFilesProvider ->
            val entityProviders = buildEntityProviders(documentProvider, gitLocalFilesProvider)
            val llmExecutor = createLlmExecutor(
                apiGatewayClient,
                RaptorDescriptorUtils.getChatModelId(descriptor)
            )

            // useRemoteMockRaptor is true only when the descriptor's environment is
            // IndexEnvironment.Benchmark.
            RaptorExecutionConfigImpl(
                raptorMetadataApi = indexingClient as RaptorMetadataApi,
                apiGatewayClient = apiGatewayClient,
                indexDescriptor = descriptor,
                snapshot = snapshot,
                projectDir = projectDir,
                workspaceProvider = embWorkspaceProvider,
                fileReadProvider = fileReadProvider,
                entityProviders = entityProviders,
                llmExecutor = llmExecutor,
                embeddingProviderFactory = grazieProviders,
                useRemoteMockRaptor = descriptor.env is IndexEnvironment.Benchmark,
            )
        }
    }

    /**
     * Runs the passes in order; the second pass depends on the first pass's descriptor, so it must
     * not run first.
     */
    override suspend fun indexProject(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        isGitEnabled: Boolean,
        gitProviders: EmbGitProviders<Path>?,
        progressReporter: IndexingProgressReporter?,
        useGitDiff: Boolean
    ): Unit = coroutineScope {
        // Clears earlier progress before a new run; with a null reporter no progress is reported
        // at all.
        progressReporter?.reset()

        val snapshot = snapshotExt.asSnapshot()
        // The same filter instance is shared by both passes and appears in their log lines.
        val raptorPathFilter = CombinedRaptorPathFilter(
            RegexRaptorPathFilter(),
        )

        // First pass
        if (!indexingClient.storeSnapshot(firstPassDescriptor, snapshotExt, 0L, null)) {
            RaptorInternalFileIndexingClient.logger.info { "[$snapshot] Skipping first pass indexing due to reply from server" }
        } else {
            // The config is built only after the server accepts the snapshot, so a skipped pass
            // creates no LLM executor or file provider.
            val config = raptorConfig(firstPassDescriptor, snapshot, projectDir, embWorkspaceProvider, gitProviders, isGitEnabled)
            RaptorFirstPassBottomUp(
                executionConfig = config,
                raptorPathFilter = raptorPathFilter,
                hasSecondPass = secondPassDescriptor == null
            ).run()

            (indexingClient as BaseIndexingApi).finalizeSnapshot(firstPassDescriptor, snapshot)
            RaptorInternalFileIndexingClient.logger.info { "[$snapshot] IndexProject for ${firstPassDescriptor.name} finished, filter: $raptorPathFilter" }
        }

        // Second pass
        if (secondPassDescriptor != null) {
            // A rejected second-pass snapshot returns from the whole scope, so indexingFinished
            // below is not called in that case.
            if (!indexingClient.storeSnapshot(secondPassDescriptor, snapshotExt, 0L, null)) {
                RaptorInternalFileIndexingClient.logger.info { "[$snapshot] Skipping second pass indexing due to reply from server" }
                return@coroutineScope
            }

            val config = raptorConfig(secondPassDescriptor, snapshot, projectDir, embWorkspaceProvider, gitProviders, isGitEnabled)
            // keepQA is true only when the second-pass descriptor equals the configured
            // indexDescriptor.
            RaptorSecondPassTopToBottom(
                executionConfig = config,
                firstPassIndexDescriptor = firstPassDescriptor,
                raptorPathFilter = raptorPathFilter,
                keepQA = secondPassDescriptor == indexDescriptor
            ).run()

            (indexingClient as BaseIndexingApi).finalizeSnapshot(secondPassDescriptor, snapshot)
            RaptorInternalFileIndexingClient.logger.info { "[$snapshot] 2) IndexProject for ${secondPassDescriptor.name} finished, filter: $raptorPathFilter" }
        }

        // Reached after both passes, after a first-pass-only run, or when the first pass was
        // skipped and there is no second pass.
        progressReporter?.indexingFinished()
    }

    /**
     * Always logs an error and returns false; a running indexProject is not stopped.
     */
    override fun cancelIndexing(): Boolean {
        logger.error { "Raptor indexing is not cancellable" }
        return false
    }

    /**
     * Returns true when the client call completes and false on any Exception; an IndexingException
     * is only logged, while every other exception is also passed to the listener, if one is given.
     */
    override suspend fun removeSnapshot(snapshot: Snapshot, eventListener: IndexingEventListener?): Boolean {
        return try {
            indexingClient.removeSnapshot(indexDescriptor, snapshot)
            true
        } catch (e: Exception) {
            if (e !is IndexingException) {
                eventListener?.onError(e)
            }
            logger.warn { "Failed to remove snapshot $snapshot: ${e.message}" }
            false
        }
    }

    /**
     * Wraps the document provider so documents are read through the git local files provider, then
     * builds one entity provider list from the configured factories, language provider and file
     * reader.
     */
    private fun buildEntityProviders(
        documentProvider: EmbDocumentProvider<Path, Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>
    ): List<IndexableEntityProvider<*, Path>> {
        val localDocumentProvider = GitLocalFilesDocumentProvider(documentProvider, gitLocalFilesProvider)

        return indexableEntityProviders(
            indexableEntityProviderFactories,
            languageProvider,
            localDocumentProvider,
            fileReadProvider,
        )
    }
}
