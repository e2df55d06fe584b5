/*
 * Forwards embedding storage, search, similarity and indexing-session requests to a native server
 * through one shared connection that is created lazily. Every public request goes through
 * runWithTolerance. It gets the connection from getConnection, swaps in a new channel if the
 * current one is shut down, runs the call, and retries calls that fail as unavailable. The mutex
 * guards the shared connection field when it is created, given a new channel or reset. When the
 * server scope's job completes, dispose shuts the connection down without killing the process.
 */
@file:OptIn(kotlin.io.path.ExperimentalPathApi::class)

package ai.grazie.code.indexing.index.local.client

import ai.grazie.code.indexing.index.local.artifacts.LocalArtifactsManager
import io.grpc.Status
import io.grpc.StatusException
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration.Companion.seconds
import org.jetbrains.embark.local.server.stubs.Embeddings.absent_ids_request
import org.jetbrains.embark.local.server.stubs.Embeddings.absent_ids_response
import org.jetbrains.embark.local.server.stubs.Embeddings.clear_request
import org.jetbrains.embark.local.server.stubs.Embeddings.clear_response
import org.jetbrains.embark.local.server.stubs.Embeddings.finish_request
import org.jetbrains.embark.local.server.stubs.Embeddings.finish_response
import org.jetbrains.embark.local.server.stubs.Embeddings.search_by_text_request
import org.jetbrains.embark.local.server.stubs.Embeddings.search_by_vector_request
import org.jetbrains.embark.local.server.stubs.Embeddings.search_response
import org.jetbrains.embark.local.server.stubs.Embeddings.similarity_request
import org.jetbrains.embark.local.server.stubs.Embeddings.similarity_response
import org.jetbrains.embark.local.server.stubs.Embeddings.start_request
import org.jetbrains.embark.local.server.stubs.Embeddings.start_response
import org.jetbrains.embark.local.server.stubs.Embeddings.stats_request
import org.jetbrains.embark.local.server.stubs.Embeddings.stats_response
import org.jetbrains.embark.local.server.stubs.Embeddings.texts_present_request
import org.jetbrains.embark.local.server.stubs.Embeddings.texts_present_response
import org.jetbrains.embark.local.server.stubs.Embeddings.vectors_present_request
import org.jetbrains.embark.local.server.stubs.Embeddings.vectors_present_response

private val logger = KotlinLogging.logger {}

/**
 * Builds the log text from the gRPC status code and its description, with an empty string in place
 * of a null description.
 */
private fun StatusException.failureMessage(): String = "Native embeddings server call failed: ${status.code} ${status.description.orEmpty()}"

/**
 * retries counts the attempts already made, so after the first failure (retries is 1) the message
 * reports attempt 2.
 */
private fun retryMessage(retries: Int): String = "Retrying native embeddings server call, attempt ${retries + 1}"

// manages the native server lifecycle and a single shared connection to it
class NativeServerManager(private val resourceRoot: Path, private val serverScope: CoroutineScope) {
  /**
   * Stays null until the first request starts the server, and becomes null again after each reset.
   */
  private var connection: NativeServerConnection? = null
  private val mutex = Mutex()

  init {
    // Runs dispose once the scope's job finishes, whether it completes normally, fails or is
    // cancelled.
    serverScope.coroutineContext.job.invokeOnCompletion {
      dispose()
    }
  }

  /**
   * Each request method below passes its request unchanged to the connection through
   * runWithTolerance, so they all follow the same retry and channel-recovery rules.
   */
  suspend fun filterAbsentIds(request: absent_ids_request): absent_ids_response = runWithTolerance { connection ->
    connection.filterAbsentIds(request)
  }
  suspend fun ensureTextsPresent(request: texts_present_request): texts_present_response = runWithTolerance { connection ->
    connection.ensureTextsPresent(request)
  }
  suspend fun ensureVectorsPresent(request: vectors_present_request): vectors_present_response = runWithTolerance { connection ->
    connection.ensureVectorsPresent(request)
  }

  suspend fun searchByText(request: search_by_text_request): search_response = runWithTolerance { connection ->
    connection.searchByText(request)
  }
  suspend fun searchByVector(request: search_by_vector_request): search_response = runWithTolerance { connection ->
    connection.searchByVector(request)
  }

  suspend fun clearStorage(request: clear_request): clear_response = runWithTolerance { connection ->
    connection.clearStorage(request)
  }

  suspend fun startIndexingSession(request: start_request): start_response = runWithTolerance { connection ->
    connection.startIndexingSession(request)
  }
  suspend fun finishIndexingSession(request: finish_request): finish_response = runWithTolerance { connection ->
    connection.finishIndexingSession(request)
  }

  suspend fun getStorageStats(request: stats_request): stats_response = runWithTolerance { connection ->
    connection.getStorageStats(request)
  }
  suspend fun estimateSimilarity(request: similarity_request): similarity_response = runWithTolerance { connection ->
    connection.estimateSimilarity(request)
  }

  /**
   * The null check runs while holding the lock, so concurrent first requests start only one
   * connection; later calls get the existing instance back.
   */
  private suspend fun getConnection(): NativeServerConnection {
    return mutex.withLock {
      if (connection == null) {
        val localArtifactManager = LocalArtifactsManager(resourceRoot)
        val serverArtifact = localArtifactManager.getServerArtifact()
        val startupArguments = NativeServerStartupArguments(indicesRoot = localArtifactManager.indicesRoot)
        val endpointRegistry = NativeServerEndpointRegistry(localArtifactManager.serverRuntimeRoot)
        // isReady runs the artifact manager's server preparation, and onUnavailable only logs a
        // warning.
        connection = NativeServerConnection.create(
          executablePath = serverArtifact.getBinaryPath(),
          startupArguments = startupArguments,
          heartbeatInterval = 60.seconds,
          serverScope = serverScope,
          endpointRegistry = endpointRegistry,
          isReady = { localArtifactManager.prepareServer() },
          onUnavailable = { logger.warn { "Cannot start native embeddings server" } }
        )
      }
      // This cannot be null here, because the branch above assigned it or it was already set while
      // the lock was held.
      connection!!
    }
  }

  /**
   * The loop ends only by returning the block's result or by rethrowing, and only UNAVAILABLE
   * failures lead to another attempt.
   */
  private suspend inline fun<reified T> runWithTolerance(block: (NativeServerConnection) -> T): T {
    var retries = 0
    while (true) {
      try {
        return getConnection().let {
          if (it.isChannelShutdown()) {
            println("Channel is shutdown, creating a new one")
            mutex.withLock {
              // The identity check replaces the connection only if no other caller has already
              // swapped or reset it; otherwise the following getConnection picks up their
              // instance.
              if (connection === it) connection = it.withNewChannel()
            }
            getConnection()
          } else it
        }.let {
          block(it)
        }
      } catch (e: StatusException) {
        logger.warn(e) { e.failureMessage() }
        if (e.status.code == Status.Code.UNAVAILABLE) {
          // The pre-increment means the first failure sets retries to 1, the second to 2, and the
          // third fails the check, so a call gets at most three attempts.
          if (++retries < 3) {
            logger.warn { retryMessage(retries) }
            mutex.withLock {
              // The connection is dropped with now set to false and the default killProcess of
              // true, so the next loop pass creates a fresh connection.
              resetConnection(now = false)
            }
            // exponential backoff before the next attempt
            delay((1 shl (retries - 1)).seconds)
            continue
          }
        }
        // Non-UNAVAILABLE statuses and the third UNAVAILABLE failure are passed on to the caller.
        throw e
      }
    }
  }

  fun dispose() {
    resetConnection(now = true, killProcess = false)
  }

  private fun resetConnection(now: Boolean, killProcess: Boolean = true) {
    // Does nothing when no connection exists; clearing the field makes the next getConnection
    // build a new one.
    connection?.shutdown(now = now, killProcess = killProcess)
    connection = null
  }

  /**
   * Replaces the field with the result of withNewChannel on the current connection, and does
   * nothing when there is no connection.
   */
  suspend fun resetChannel() {
    mutex.withLock {
      connection?.let {
        connection = it.withNewChannel()
      }
    }
  }
}
