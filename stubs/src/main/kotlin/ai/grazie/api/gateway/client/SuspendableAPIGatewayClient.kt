/*
 * Stand-in for the AI platform client library's gateway client (outside code that cannot be had):
 * only the members that the project calls. Requests go to the in-process LLMServiceStandIn, and
 * its answers come back as the gateway's wire JSON, decoded with the LlmAPI stream types. EmbArk searches are
 * answered by the index kept on this machine (LocalIndexClient), as the index server is not available.
 */
package ai.grazie.api.gateway.client

import ai.grazie.api.gateway.api.llm.LlmAPI.Chat.Stream.V8.LLMData
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.indexing.index.local.client.LocalIndexClient
import ai.grazie.code.indexing.model.client.StableSearchClient
import ai.grazie.emb.DoubleTextEmbedding
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFinishMetaData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamQuotaMetaData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.data.stream.LLMStreamToolCall
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.utils.attributes.Attributes
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.json.Json

/**
 * The client of the AI platform's gateway at [cloud], signed in through [httpClient]; task calls
 * go to [tasksService] where one is given.
 */
public open class SuspendableAPIGatewayClient(
    public val cloud: String,
    public val httpClient: SuspendableHTTPClient,
    private val tasksService: SuspendableTasksService? = null,
) {
    /** The gateway's address. */
    public val serverUrl: String get() = cloud

    /** Calls through this client authenticate as a user. */
    public val authType: AuthType get() = AuthType.User

    public open fun llm(): LLM = LLM(httpClient)

    /** Task calls, answered as stream data. */
    public fun tasksWithStreamData(): SuspendableTasksService = tasksService ?: object : SuspendableTasksService {
        override suspend fun execute(call: TaskCall): Flow<TaskStreamData> = LLMServiceStandIn.task(httpClient.token, call).asFlow()
    }

    /** Task calls, answered as text. */
    public fun tasks(): Tasks = Tasks(tasksWithStreamData())

    public class Tasks(private val service: SuspendableTasksService) {
        public suspend fun execute(call: TaskCall): Flow<String> =
            service.execute(call).filterIsInstance<TaskStreamText>().map { it.content }
    }

    /** The LLM chat API, by protocol version. */
    public class LLM(private val httpClient: SuspendableHTTPClient) {
        public fun v7(): Chat = Chat(httpClient, functionCalls = true)
        public fun v8(): Chat = Chat(httpClient, functionCalls = false)

        /** The embeddings of [texts], of the size that [parameters] ask for. */
        public suspend fun embedV2(texts: List<String>, profile: LLMProfileID, parameters: Attributes? = null): List<DoubleTextEmbedding> {
            val dimension = (parameters?.get(LLMParameters.dimension) as? Attributes.Value.Long)?.value?.toInt() ?: LLMServiceStandIn.EMBEDDING_DIMENSION
            return LLMServiceStandIn.embed(httpClient.token, texts, dimension).map { DoubleTextEmbedding(it, precomputedNorm = true) }
        }
    }

    /** Chat requests; [functionCalls] gives calls as the older function-call pieces. */
    public class Chat(private val httpClient: SuspendableHTTPClient, private val functionCalls: Boolean) {
        public suspend fun chat(
            promptId: LLMPromptID,
            profile: LLMProfileID,
            chat: LLMChat,
            parameters: Attributes = Attributes.empty,
        ): Flow<LLMStreamData> {
            val wire = LLMServiceStandIn.chat(httpClient.token, chat, parameters).map { Json.encodeToString(LLMData.serializer(), it) }
            return wire.asFlow().mapNotNull { line ->
                when (val data = Json.decodeFromString(LLMData.serializer(), line)) {
                    is LLMData.Content -> LLMStreamText(data.content)
                    is LLMData.ToolCall -> if (functionCalls) LLMStreamFunctionCall(data.name, data.content) else LLMStreamToolCall(data.id, data.name, data.content)
                    is LLMData.FinishMetadata -> LLMStreamFinishMetaData(data.reason)
                    is LLMData.QuotaMetadata -> LLMStreamQuotaMetaData(data.spent, data.max, data.current)
                    LLMData.UnknownMetadata -> null
                }
            }
        }
    }

    /** The EmbArk index API of the gateway at [client]'s address. */
    public class EmbArk(private val client: SuspendableAPIGatewayClient) {
        /** Searches the local index ([localIndex]) for a signed-in client. */
        public fun search(): StableSearchClient = localIndex(client.httpClient)

        public companion object {
            private val indexScope = CoroutineScope(SupervisorJob())
            private val indices = ConcurrentHashMap<Path, LocalIndexClient>()

            /**
             * The local index that stands in for the index server, for a signed-in [httpClient]: the one under
             * the directory that the system property `embark.index.dir` names (by default `embark-index` in the
             * temporary directory).
             */
            public fun localIndex(httpClient: SuspendableHTTPClient): LocalIndexClient {
                LLMServiceStandIn.authorize(httpClient.token)
                val root = System.getProperty("embark.index.dir")?.let { Path.of(it) } ?: Path.of(System.getProperty("java.io.tmpdir"), "embark-index")
                return indices.computeIfAbsent(root.toAbsolutePath().normalize()) { LocalIndexClient(it, indexScope) }
            }
        }
    }
}
