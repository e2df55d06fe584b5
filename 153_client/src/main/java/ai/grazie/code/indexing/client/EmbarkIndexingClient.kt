/*
 * Indexes a local project or directory into a remote code index and removes indexed revisions, on
 * top of indexing and search clients that it is given or builds from a server URL or gateway
 * client. Each indexing call first describes the work as a snapshot: repository id, revision,
 * indexer type, branches, committer time and the library version read from a bundled resource. It
 * then swaps in a freshly built internal file-indexing client under a mutex, cancelling the
 * previous one. Failures during the run reach the progress listener rather than the caller.
 * cancelIndexing acts on whichever client the latest indexing call installed.
 */
package ai.grazie.code.indexing.client

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.chunk.EmbarkIndexingClientConfig
import ai.grazie.code.indexing.core.utils.CombinedIndexingClient
import ai.grazie.code.indexing.core.utils.CombinedSearchClient
import ai.grazie.code.indexing.index.indexingClient.InternalFileIndexingClient
import ai.grazie.code.indexing.index.indexingClient.InternalFileIndexingClientFactory
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.client.IndexingProgressListener
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledException
import ai.grazie.code.indexing.model.exceptions.IndexingProcessException
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.model.repository.RepositoryIdProvider
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotIndexerType
import ai.grazie.code.indexing.model.toIndexScope
import ai.grazie.code.indexing.provider.IndexingStats
import ai.grazie.code.indexing.provider.createQwenIndexDescriptor
import ai.grazie.code.indexing.vcs.log.SnapshotBranchResolver
import ai.grazie.code.indexing.vcs.repository.JvmRepositoryIdProvider
import ai.grazie.model.cloud.AuthType
import ai.grazie.utils.mpp.UUID
import ai.grazie.utils.mpp.time.Timestamp

import io.github.oshai.kotlinlogging.KotlinLogging

import java.nio.file.Path

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.jetbrains.annotations.TestOnly

@Suppress("TooManyFunctions")
class EmbarkIndexingClient(
  private var indexingClient: IndexingClient,
  private var searchClient: SearchClient,
  private val indexingClientConfig: EmbarkIndexingClientConfig,
  private val indexerType: SnapshotIndexerType = SnapshotIndexerType.USER,
  private val indexAlias: IndexAlias = ProductionIndices.CodeBlocks,
  private val optimizationMode: OptimizationMode = OptimizationMode.USER,
  private val readFromGitRevision: Boolean = true,
) {

  /**
   * Builds both the combined indexing and search clients from one server URL, auth type and HTTP
   * client, so both talk to the same server with the same credentials.
   */
  @Suppress("LongParameterList")
  constructor(
    serverUrl: String,
    httpClient: SuspendableHTTPClient,
    authType: AuthType = AuthType.User,
    indexingClientConfig: EmbarkIndexingClientConfig,
    indexerType: SnapshotIndexerType = SnapshotIndexerType.USER,
    indexAlias: IndexAlias = ProductionIndices.CodeBlocks,
    optimizationMode: OptimizationMode = OptimizationMode.USER,
    readFromGitRevision: Boolean = true,
  ) : this(
    CombinedIndexingClient(serverUrl, authType, httpClient),
    CombinedSearchClient(serverUrl, authType, httpClient),
    indexingClientConfig,
    indexerType,
    indexAlias,
    optimizationMode,
    readFromGitRevision,
  )
  /**
   * Same as the URL-based constructor, but takes the URL, auth type and HTTP client from the
   * gateway client.
   */
  constructor(
    gatewayClient: SuspendableAPIGatewayClient,
    indexingClientConfig: EmbarkIndexingClientConfig,
    indexerType: SnapshotIndexerType = SnapshotIndexerType.USER,
    indexAlias: IndexAlias = ProductionIndices.CodeBlocks,
    optimizationMode: OptimizationMode = OptimizationMode.USER,
    readFromGitRevision: Boolean = true,
  ) : this(
    CombinedIndexingClient(gatewayClient.serverUrl, gatewayClient.authType, gatewayClient.httpClient),
    CombinedSearchClient(gatewayClient.serverUrl, gatewayClient.authType, gatewayClient.httpClient),
    indexingClientConfig,
    indexerType,
    indexAlias,
    optimizationMode,
    readFromGitRevision,
  )

  /**
   * The client installed by the most recent indexing call; null until the first one.
   * removeRevision never sets it, so cancelIndexing cannot reach a removal.
   */
  private var innerIndexingClient: InternalFileIndexingClient<Path>? = null
  private val innerClientMutex = Mutex()
  /**
   * Read at most once per instance, on first use; stays null when the version resource is missing.
   */
  private val libraryVersion: String? by lazy { detectLibraryVersion() }

  /**
   * Every call returns a new client with its own IndexingStats for the given snapshot and does not
   * touch innerIndexingClient; storing it is left to the caller.
   */
  private suspend fun createInnerClient(snapshot: Snapshot): InternalFileIndexingClient<Path> {
    val descriptor = getDefaultIndexDescriptor(indexAlias)
    logger.info { "Resolved index descriptor $descriptor from ${indexAlias}" }
    return InternalFileIndexingClientFactory.createIndexingClient(
      indexDescriptor = descriptor,
      fileSystemProvider = indexingClientConfig.fileSystemProvider,
      documentProvider = indexingClientConfig.documentProvider,
      languageProvider = indexingClientConfig.languageProvider,
      indexableEntityProviderFactories = indexingClientConfig.indexableEntityProviderFactories,
      indexingStats = IndexingStats(snapshot),
      indexingClient = indexingClient,
      searchClient = searchClient,
      optimizationMode = optimizationMode,
      readFromGitRevision = readFromGitRevision,
      repositoryProfileUploadEnabled = indexingClientConfig.repositoryProfileUploadEnabled,
    )
  }

  // Cancels any running indexing before replacing the inner client.
  private suspend fun initInnerClientForIndexing(snapshot: Snapshot): InternalFileIndexingClient<Path> =
    innerClientMutex.withLock {
      // The earlier run is told to stop before the field is pointed at the new client. Holding the
      // lock keeps two concurrent starts from interleaving this cancel-and-replace.
      innerIndexingClient?.cancelIndexing()
      createInnerClient(snapshot).also { innerIndexingClient = it }
    }


  suspend fun indexProject(
    projectDir: Path,
    revision: String?,
    embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    gitProviders: EmbGitProviders<Path>,
    repositoryIdProvider: RepositoryIdProvider? = null,
    indexProgressListener: IndexingProgressListener? = null
  ) {
    // Revision falls back to the HEAD commit hash. If there is none, error throws
    // IllegalStateException here, before withErrorHandling is entered, so it reaches the caller
    // instead of the listener.
    startProjectIndexing(
      projectDir,
      revision?: headCommitRevision(projectDir, gitProviders) ?: error("Could not find head revision for the project"),
      embWorkspaceProvider,
      gitProviders,
      repositoryIdProvider,
      useGitDiff = false,
      indexProgressListener
    )
  }

  suspend fun indexDirectory(
    projectDir: Path,
    temporaryRevision: String?,
    embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    gitProviders: EmbGitProviders<Path>,
    indexProgressListener: IndexingProgressListener? = null,
    repositoryIdProvider: RepositoryIdProvider? = null,
  ) {
    // Without a caller-supplied revision, a unique "temp_" plus random UUID name is used, so
    // repeated directory indexings do not share a revision.
    val tmpRevision = temporaryRevision ?: generateTempRevision()
    val repositoryIdProvider = repositoryIdProvider ?: JvmRepositoryIdProvider(projectDir, gitProviders)
    // Unlike project indexing, no branches or committer time are resolved, because the revision
    // need not be a git commit.
    val snapshot = SnapshotExtended(
      repo = repositoryIdProvider.repositoryId(),
      rev = tmpRevision,
      indexerType = indexerType,
      branches = emptySet(),
      indexerLibraryVersion = libraryVersion,
      repoDisplayName = repositoryIdProvider.repositoryDisplayName(),
    )

    // The plain snapshot only seeds client creation and its stats; the extended snapshot, with
    // branches and version, goes to the actual indexing call.
    val snapshotBase = snapshot.asSnapshot()
    val innerClient = initInnerClientForIndexing(snapshotBase)
    // The reporter wraps a possibly null listener. withErrorHandling gets the reporter's listener
    // so that failures and cancellation arrive on the same channel as progress.
    val progressReporter = IndexingProgressReporter(indexProgressListener)

    withErrorHandling(
      block = {
        innerClient.indexDirectory(snapshot, projectDir, embWorkspaceProvider, progressReporter)
      },
      progressListener = progressReporter.progressListener,
    )
  }

  /**
   * Returns false when no indexing has started on this instance or when cancelling throws. A
   * timeout still counts as success.
   */
  suspend fun cancelIndexing(): Boolean {
    val client = innerIndexingClient ?: return false
    return try {
      // NonCancellable lets the cancel request finish even if the caller's coroutine is being
      // cancelled, and withTimeout caps the wait at CANCEL_TIMEOUT (5000 ms).
      withContext(NonCancellable) {
        withTimeout(CANCEL_TIMEOUT) { client.cancelIndexing() }
      }
    } catch (e: TimeoutCancellationException) {
      logger.warn { "Cancellation operation timed out after $CANCEL_TIMEOUT ms" }
      true
    } catch (e: Exception) {
      logger.error(e) { "Error while cancelling indexing" }
      false
    }
  }

  /**
   * Failures go to the listener and are not rethrown, so indexing calls return normally on error.
   * IndexingCancelledException maps to onCancelled. Coroutine cancellation is rethrown. Any other
   * Exception is logged and passed to onError wrapped in IndexingProcessException. Throwables that
   * are not Exceptions still propagate.
   */
  suspend fun withErrorHandling(
    progressListener: IndexingProgressListener?,
    block: suspend () -> Unit,
  ) {
    try {
      block()
    } catch (e: IndexingCancelledException) {
      progressListener?.onCancelled(e)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.error(e) { "Indexing process failed" }
      progressListener?.onError(IndexingProcessException("Indexing process failed", e))
    }
  }

  private suspend fun startProjectIndexing(
    projectDir: Path,
    revision: String,
    embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    gitProviders: EmbGitProviders<Path>,
    repositoryIdProvider: RepositoryIdProvider?,
    useGitDiff: Boolean = false,
    indexProgressListener: IndexingProgressListener?
  ) {
    // Defaults to deriving the repository id and display name from the project directory through
    // the git providers.
    val repositoryIdProvider = repositoryIdProvider ?: JvmRepositoryIdProvider(projectDir, gitProviders)

    val resolver = SnapshotBranchResolver(gitProviders)

    // Branches are resolved for this exact revision and stored in the snapshot.
    val indexerBranches = resolver.resolve(projectDir, revision)

    // committerTime is null when the git providers give no timestamp for the revision; otherwise
    // the millisecond value is wrapped in Timestamp.
    val snapshot = SnapshotExtended(
      repo = repositoryIdProvider.repositoryId(),
      rev = revision,
      indexerType = indexerType,
      branches = indexerBranches,
      indexerLibraryVersion = libraryVersion,
      committerTime = gitProviders.committerTimestampMillis(projectDir, revision)?.let(::Timestamp),
      repoDisplayName = repositoryIdProvider.repositoryDisplayName(),
    )

    val snapshotBase = snapshot.asSnapshot()
    val innerClient = initInnerClientForIndexing(snapshotBase)
    val progressReporter = IndexingProgressReporter(indexProgressListener)

    // useGitDiff is passed through unchanged. The public indexProject always sends false, so only
    // the test overload can enable it.
    withErrorHandling(
      block = {
        innerClient.indexProject(
          snapshot,
          projectDir,
          embWorkspaceProvider,
          true,
          gitProviders,
          progressReporter,
          useGitDiff,
        )
      },
      progressListener = progressReporter.progressListener,
    )
  }

  /**
   * Test overload: the revision is required, so there is no HEAD lookup, and useGitDiff can be
   * chosen by the caller.
   */
  @TestOnly
  suspend fun indexProject(
    projectDir: Path,
    revision: String,
    embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    gitProviders: EmbGitProviders<Path>,
    repositoryIdProvider: RepositoryIdProvider? = null,
    useGitDiff: Boolean = false,
    indexingProgressListener: IndexingProgressListener? = null
  ) {
    startProjectIndexing(projectDir, revision, embWorkspaceProvider, gitProviders, repositoryIdProvider, useGitDiff, indexingProgressListener)
  }

  /**
   * Uses a plain Snapshot of repository id and revision only, with a throwaway client that is not
   * stored. Exceptions are not routed through withErrorHandling and reach the caller; the Boolean
   * result is whatever removeSnapshot reports.
   */
  suspend fun removeRevision(
    projectDir: Path,
    revision: String,
    gitProviders: EmbGitProviders<Path>,
    repositoryIdProvider: RepositoryIdProvider? = null,
    eventListener: IndexingEventListener? = null
  ): Boolean {
    val repositoryIdProvider = repositoryIdProvider ?: JvmRepositoryIdProvider(projectDir, gitProviders)
    val snapshot = Snapshot(repositoryIdProvider.repositoryId(), revision)

    val innerClient = createInnerClient(snapshot)
    return innerClient.removeSnapshot(snapshot, eventListener)
  }

  companion object {
    private val logger = KotlinLogging.logger {}
    /**
     * Upper bound in milliseconds for cancelIndexing's wait on the inner client.
     */
    private const val CANCEL_TIMEOUT = 5000L

    /**
     * Maps the alias to an index scope and builds the descriptor for that scope. Instances use it
     * with their configured alias each time a client is created.
     */
    fun getDefaultIndexDescriptor(indexAlias: IndexAlias): IndexDescriptor {
      val scope = toIndexScope(indexAlias)
      return createQwenIndexDescriptor(scope)
    }

    fun generateTempRevision(): String {
      return "temp_${UUID.random().uuid}"
    }

    /**
     * Null when the git providers report no HEAD commit, which makes the public indexProject fail
     * unless a revision was given.
     */
    suspend fun headCommitRevision(projectDir: Path, gitProviders: EmbGitProviders<Path>): String? {
      return gitProviders.headCommit(projectDir)?.hash
    }

    /**
     * Reads the whole /version.txt class-path resource, decodes it with the platform default
     * charset and trims it; use closes the stream. Returns null if the resource is absent.
     */
    fun detectLibraryVersion(): String? {
      val stream = EmbarkIndexingClient::class.java.getResourceAsStream("/version.txt")
      return stream?.use {
        String(it.readBytes()).trim()
      }
    }
  }
}
