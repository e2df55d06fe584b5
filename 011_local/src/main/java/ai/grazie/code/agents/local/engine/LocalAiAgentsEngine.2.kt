/*
 * Runs an agent in the same process and bridges it to an outside environment that drives the
 * exchange one message at a time. initializeAgent builds a session, registers it by UUID, launches
 * the agent's run on the dispatcher and suspends until the agent emits its first engine message.
 * sendToAgent then finds the session by UUID, pushes the environment's reply into that session's
 * environment channel and again waits for the next engine message. Inside the agent, each tool
 * call posts an action on the engine channel and suspends on the environment channel, so the two
 * sides take turns. When run ends, normally or by exception, the session is removed from the map
 * and its engine channel is closed.
 */
package ai.grazie.code.agents.local.engine

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.agents.core.engine.AIAgentsEngine
import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.code.agents.core.model.AIAgentServiceErrorType
import ai.grazie.code.agents.core.model.message.AIAgentsEngineAction
import ai.grazie.code.agents.core.model.message.AIAgentsEngineError
import ai.grazie.code.agents.core.model.message.AIAgentsEngineMessage
import ai.grazie.code.agents.core.model.message.AIAgentsEngineMessageContent
import ai.grazie.code.agents.core.model.message.AIAgentsEngineTermination
import ai.grazie.code.agents.core.model.message.AIAgentsEnvironmentError
import ai.grazie.code.agents.core.model.message.AIAgentsEnvironmentInitialize
import ai.grazie.code.agents.core.model.message.AIAgentsEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AIAgentsEnvironmentObservation
import ai.grazie.code.agents.core.model.message.AIAgentsEnvironmentTermination
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.agent.AIAgentsEnvironmentAPI
import ai.grazie.code.agents.local.agent.AIAgentsLLMApi
import ai.grazie.code.agents.local.agent.AgentTerminationByClientException
import ai.grazie.code.agents.local.agent.FunctionCall
import ai.grazie.code.agents.local.agent.LocalAIAgent
import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.model.message.LocalAgentEnvironmentInitialize
import ai.grazie.utils.mpp.UUID

import io.ktor.util.collections.ConcurrentMap

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * An engine that runs agent sessions locally.
 * The agent interacts with the environment via [AIAgentsEnvironmentAPI].
 */
class LocalAiAgentsEngine(
    val grazieClient: SuspendableAPIGatewayClient,
    val dispatcher: CoroutineDispatcher
) : AIAgentsEngine {
    /**
     * Sessions are keyed by their random UUID. The map is concurrent because sendToAgent callers
     * and the finally blocks of launched sessions may touch it at the same time.
     */
    private val activeSessions = ConcurrentMap<UUID, LocalAgentSession>()

    /**
     * A single run of a local agent, which exchanges messages with the environment through channels.
     *
     * @param agent Agent
     * @param config Agent's config
     * @param toolsForStages Tools for each stage (mapping by stage name)
     * @param userMessage A message from user
     */
    inner class LocalAgentSession(
        val agent: LocalAIAgent,
        val config: LocalAgentConfig,
        val toolsForStages: Map<String, List<ToolDescriptor>>,
        val userMessage: String
    ) {
        // This random id is set at construction and tags each engine message built here. The
        // environment must echo it back in its replies so that sendToAgent can route them to this
        // session.
        val sessionUuid = UUID.random()

        // Unlimited capacity means send never suspends, so the agent can post before the engine
        // side calls receive. For example, reportProblem followed by sendResult leaves two
        // buffered messages, and the error is received first.
        val engineMessageChannel = Channel<AIAgentsEngineMessage>(Channel.UNLIMITED)
        // sendToAgent fills this channel, and executeTool reads from it.
        val environmentMessageChannel = Channel<AIAgentsEnvironmentMessage>(Channel.UNLIMITED)

        // TODO Replace methods with actual implementation
        val llm = object : AIAgentsLLMApi {
            override suspend fun setSystemMessage(message: String) {
                TODO("Not yet implemented")
            }

            override suspend fun sendUserMessage(message: String): AIAgentsLLMApi.LLMResponse {
                TODO("Not yet implemented")
            }

            override suspend fun sendToolResult(result: String): AIAgentsLLMApi.LLMResponse {
                TODO("Not yet implemented")
            }

            override suspend fun provideListOfTools(toolsListDescriptor: List<ToolDescriptor>) {
                TODO("Not yet implemented")
            }
        }

        // This is the agent-facing side of the bridge; each method writes to the engine channel,
        // and only executeTool also waits for a reply.
        val environmentAPI = object : AIAgentsEnvironmentAPI {
            override suspend fun executeTool(functionCall: FunctionCall): String {
                // The function call goes out as an action. initializeAgent or sendToAgent, waiting
                // in mediatedWaitForEngineMessage, receives it and returns it to the environment.
                engineMessageChannel.send(
                    AIAgentsEngineAction(
                        sessionUuid,
                        AIAgentsEngineMessageContent(
                            agent.id,
                            functionCall.functionName,
                            functionCall.arguments,
                        ),
                    )
                )

                // This suspends until sendToAgent delivers the environment's reply. Replies are
                // matched to calls only by arrival order, not by any call id.
                val environmentResponse = environmentMessageChannel.receive()

                val response = when (environmentResponse) {
                    is AIAgentsEnvironmentObservation -> {
                        // The observation text becomes the tool result returned to the agent.
                        environmentResponse.content.message
                    }

                    is AIAgentsEnvironmentError -> {
                        // Environment errors are not thrown here. They are serialized to JSON and
                        // returned as the tool result text, so the agent sees the failure and can
                        // carry on.
                        val errorInJson = Json.encodeToString(
                            AIAgentServiceError.serializer(),
                            environmentResponse.error
                        )
                        "Error happened when executing tool $functionCall:\n$errorInJson"
                    }

                    is AIAgentsEnvironmentTermination -> {
                        // The content message is used first, then the error message, and an empty
                        // string if both are null.
                        val errorMessage =
                            environmentResponse.content?.message ?: environmentResponse.error?.message ?: ""
                        // If agent.execute does not catch this, run unwinds and the finally block
                        // in initializeAgent unregisters the session and closes the engine
                        // channel.
                        throw AgentTerminationByClientException(errorMessage)
                    }

                    is LocalAgentEnvironmentInitialize -> {
                        unexpectedDoubleInitialization()
                    }

                    else -> unexpectedIdeFormerMessage()
                }

                return response
            }

            // The problem is reported as an UNEXPECTED_ERROR engine error, and a null exception
            // message becomes "unknown error". This method does not end the session itself.
            override suspend fun reportProblem(exception: Throwable) {
                engineMessageChannel.send(
                    AIAgentsEngineError(
                        sessionUuid,
                        AIAgentServiceError(
                            AIAgentServiceErrorType.UNEXPECTED_ERROR,
                            exception.message ?: "unknown error"
                        )
                    )
                )
            }

            // The final result is wrapped in a termination message with function name
            // "__terminate__". For example, result "done" is carried as {"result":"done"}.
            override suspend fun sendResult(result: String) {
                engineMessageChannel.send(
                    AIAgentsEngineTermination(
                        sessionUuid,
                        AIAgentsEngineMessageContent(
                            agent.id,
                            "__terminate__",
                            JsonObject(mapOf("result" to JsonPrimitive(result))),
                        )
                    )
                )
            }
        }

        /**
         * Executes the agent of this session.
         */
        suspend fun run() {
            // config.maxAgentIterations is passed as maxSteps and config.prompt as the system
            // prompt.
            agent.execute(
                toolsForStages = toolsForStages,
                llm = llm,
                environmentAPI = environmentAPI,
                userMessage = userMessage,
                maxSteps = config.maxAgentIterations,
                systemPrompt = config.prompt
            )
        }
    }

    /**
     * Initializes the agent, starts its session and returns the first message from the engine.
     */
    override suspend fun initializeAgent(init: AIAgentsEnvironmentInitialize): AIAgentsEngineMessage =
        when (init) {
            is LocalAgentEnvironmentInitialize -> init.content.message

            else -> error("LocalAgentEnvironmentInitialize was only expected but was ${init::class.simpleName}")
        }.let { userMessage ->
            LocalAgentSession(
                agent = init.agent,
                config = init.content.config,
                toolsForStages = init.toolsForStages,
                userMessage = userMessage
            )
                .also { activeSessions[it.sessionUuid] = it }
        }.also {
            // Each session gets its own scope on the given dispatcher, detached from the caller.
            // This lets initializeAgent return while the agent keeps running between environment
            // replies.
            CoroutineScope(dispatcher).launch {
                coroutineScope {
                    try {
                        it.run()
                    } finally {
                        // The session stays reachable by sendToAgent until run ends.
                        activeSessions.remove(it.sessionUuid)
                        // Closing lets any buffered messages still be received. After that,
                        // receive in mediatedWaitForEngineMessage throws
                        // ClosedReceiveChannelException instead of suspending forever.
                        it.engineMessageChannel.close()
                    }
                }
            }
        }.let {
            // This suspends until the agent's first engine message, such as its first tool action
            // or a termination.
            it.mediatedWaitForEngineMessage()
        }

    /**
     * Returns a next message from the engine to the environment.
     */
    override suspend fun sendToAgent(message: AIAgentsEnvironmentMessage): AIAgentsEngineMessage =
        message.let { msg ->
            val sessionUuid = when (msg) {
                is LocalAgentEnvironmentInitialize -> {
                    unexpectedDoubleInitialization()
                }

                is AIAgentsEnvironmentError -> msg.sessionUuid
                is AIAgentsEnvironmentObservation -> msg.sessionUuid
                is AIAgentsEnvironmentTermination -> msg.sessionUuid
                else -> unexpectedIdeFormerMessage()
            }

            // A UUID that is unknown, or whose run has already ended and been removed, fails here
            // with IllegalStateException.
            activeSessions[sessionUuid] ?: error("Session not found for sessionUUID = $sessionUuid")
        }.apply {
            // The message goes to the channel where executeTool is waiting. The channel is
            // unlimited, so this send does not suspend.
            environmentMessageChannel.send(message)
        }.let {
            // The caller gets back the agent's next engine message, which is produced after it
            // consumes this reply.
            it.mediatedWaitForEngineMessage()
        }

    /**
     * Waits for the next message from the engine.
     */
    private suspend fun LocalAgentSession.mediatedWaitForEngineMessage(): AIAgentsEngineMessage =
        engineMessageChannel.receive()
}
