/*
 * Serves two data requests from an LSP client, explaining a dataframe and generating a chart. Each
 * request starts a cancellable background task and answers at once with a session id. The task's
 * output is streamed to the connected LanguageClient under the streaming method, tagged with that
 * session id. The data executor is built at construction and again on each token-provider signal,
 * and connect must run before any request's stream reaches the client.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseStreamingResponse
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.DataHandler
import ai.grazie.code.lsp.server.features.DefaultDataframeOnlyParams
import ai.grazie.code.lsp.server.features.taskStreamToClient
import ai.grazie.code.lsp.server.runWithToken
import ai.grazie.model.task.exec.StreamDataTasksExecutor
import ai.grazie.model.task.library.v2.data.DataExplainDataframeTask
import ai.grazie.model.task.library.v2.data.DataGenerateChartTask
import ai.grazie.utils.mpp.LoggerFactory

import org.eclipse.lsp4j.services.LanguageClient

import java.util.UUID
import java.util.concurrent.CompletableFuture

class CodeEngineDataService(private val clients: Clients, private val coroutineManager: CancellableCoroutineManager) : DataHandler {
    companion object {
        internal val logger = LoggerFactory.create(CodeEngineDataService::class.qualifiedName!!)
    }

    internal val streamingMethod: String = "data/messageChunk"

    /**
     * Null when no data client is available; requests then fail with "Unauthorized" instead of
     * launching a task.
     */
    private var dataClient: StreamDataTasksExecutor? = null
    /**
     * Read only inside launched tasks, so a task streaming before connect has run throws on
     * access.
     */
    lateinit var client: LanguageClient

    init {
        tryCreateFeatures()

        // Rebuild the data client whenever the token changes
        clients.jwtTokenProvider.subscribe {
            tryCreateFeatures()
        }
    }

    private fun tryCreateFeatures() {
        dataClient = clients.dataClient.get()?.tasksWithStreamData()
    }

    fun connect(client: LanguageClient) {
        this.client = client
    }

    override fun explainDataframe(params: DefaultDataframeOnlyParams): CompletableFuture<BaseStreamingResponse> {
        (dataClient ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))).run {
        // One UUID keys the job in coroutineManager, and its string form is both returned and
        // attached to every streamed chunk.
        val id = UUID.randomUUID()
        val sessionId = id.toString()
        coroutineManager.launchCancellable(id) {
            clients.jwtTokenProvider.runWithToken(this) {
                val task = DataExplainDataframeTask.default(params.dataframeInfo)
                logger.withTimer({ "Data Explain Dataframe" }) {
                    execute(task).taskStreamToClient(sessionId, streamingMethod, client, false)
                }
            }
        }
        // Completes before the task runs; results reach the client only through the stream.
        return CompletableFuture.completedFuture(BaseStreamingResponse(sessionId))
        }
    }

    override fun generateChart(params: DefaultDataframeOnlyParams): CompletableFuture<BaseStreamingResponse> {
        (dataClient ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))).run {
        val id = UUID.randomUUID()
        val sessionId = id.toString()
        coroutineManager.launchCancellable(id) {
            clients.jwtTokenProvider.runWithToken(this) {
                // Same flow as explainDataframe; only the task built from the dataframe info
                // differs.
                val task = DataGenerateChartTask.default(params.dataframeInfo)
                logger.withTimer({ "Data Generate Chart" }) {
                    execute(task).taskStreamToClient(sessionId, streamingMethod, client, false)
                }
            }
        }
        return CompletableFuture.completedFuture(BaseStreamingResponse(sessionId))
        }
    }
}
