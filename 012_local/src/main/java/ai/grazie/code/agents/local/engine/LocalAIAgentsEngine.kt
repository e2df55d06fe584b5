/*
 * Runs each agent session as a coroutine on the given scope and connects it to a request/response
 * caller through two unbounded channels per session. initializeAgent builds a session from a local
 * initialize message and registers it under a random uuid in a mutex-guarded map. It then launches
 * the strategy and waits for the first message the strategy sends back. sendToAgent finds the
 * session by the uuid in the message, pushes the message into that session's environment channel
 * and waits for the strategy's next reply. When the strategy returns or throws, the session leaves
 * the map, so a session accepts messages only while its strategy is running.
 */
package ai.grazie.code.agents.local.engine

import ai.grazie.code.agents.core.engine.AIAgentsEngine
import ai.grazie.code.agents.core.model.message.AgentTerminationToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentInitializeToAgentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToAgentErrorMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToAgentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToAgentTerminationMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToolResultToAgentMessage
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.environment.LocalAgentEnvironmentProxy
import ai.grazie.code.agents.local.features.AIAgentPipeline
import ai.grazie.code.agents.local.llm.AgentLLMAPI
import ai.grazie.code.agents.local.model.message.LocalAgentEnvironmentToAgentInitialize
import ai.grazie.utils.mpp.UUID
import ai.grazie.utils.mpp.suitableForIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class LocalAIAgentsEngine(val llmApi: AgentLLMAPI, val cs: CoroutineScope) : AIAgentsEngine {
    // uuid -> session
    private val activeSessionsMutex = Mutex()
    /**
     * Read and written only while holding activeSessionsMutex, because the launched coroutines
     * remove entries while other calls may be looking them up.
     */
    private val activeSessions: MutableMap<UUID, LocalAgentSession> = mutableMapOf()

    override suspend fun initializeAgent(init: EnvironmentInitializeToAgentMessage): AgentToEnvironmentMessage {
        if (init !is LocalAgentEnvironmentToAgentInitialize) {
            // Only the local initialize subtype carries the strategy, tool map and pipeline that a
            // session needs.
            error("LocalAgentEnvironmentInitialize was only expected but was ${init::class.simpleName}")
        }

        val session = LocalAgentSession(
            init.agent,
            init.content.config,
            init.toolsForStages,
            init.content.message,
            init.pipeline,
        )

        // The session is registered before the launch, so its entry already exists when the
        // strategy emits its first message.
        activeSessionsMutex.withLock {
            this.activeSessions[session.sessionUuid] = session
        }

        cs.launch(Dispatchers.suitableForIO) {
            try {
                session.run()
            } catch (e: Throwable) {
                // Closing the channel with the cause makes a pending or later receive in
                // initializeAgent or sendToAgent throw that exception once buffered messages are
                // drained, so the caller does not wait forever.
                session.engineChannel.close(e)
                throw e
            } finally {
                // Runs after the strategy returns or throws. Later messages for this uuid then find no session.
                activeSessionsMutex.withLock {
                    this@LocalAIAgentsEngine.activeSessions.remove(session.sessionUuid)
                }
            }
        }

        // Suspends until the strategy sends its first message through the proxy, or rethrows its
        // failure.
        return session.engineChannel.receive()
    }

    override suspend fun sendToAgent(message: EnvironmentToAgentMessage): AgentToEnvironmentMessage {
        // An initialize message is rejected here because sessions are created only through
        // initializeAgent.
        val sessionUUID = when (message) {
            is EnvironmentToAgentErrorMessage -> message.sessionUuid
            is EnvironmentToolResultToAgentMessage -> message.sessionUuid
            is EnvironmentToAgentTerminationMessage -> message.sessionUuid
            is LocalAgentEnvironmentToAgentInitialize -> unexpectedDoubleInitialization()
            else -> unexpectedIdeFormerMessage()
        }

        val session = activeSessionsMutex.withLock { activeSessions[sessionUUID] }
        // A termination for an unknown or already finished session gets a termination reply with a
        // fresh random uuid instead of an error.
        if (session == null && message is EnvironmentToAgentTerminationMessage) {
            // Should it be an error on the IDE side?
            return AgentTerminationToEnvironmentMessage(UUID.random())
        }
        if (session == null) error("Session not found for sessionUUID = $sessionUUID")

        // Both channels are unbounded, so this send does not suspend, and the reply is then
        // awaited on engineChannel.
        session.environmentChannel.send(message)
        return session.engineChannel.receive()
    }

    private inner class LocalAgentSession(
        val strategy: LocalAgentStrategy,
        val config: LocalAgentConfig,
        val toolsForStages: Map<String, List<ToolDescriptor>>,
        val userMessage: String,
        val pipeline: AIAgentPipeline,
    ) {
        public val sessionUuid = UUID.random()

        // To send from the engine to the environment
        public val engineChannel: Channel<AgentToEnvironmentMessage> = Channel(Int.MAX_VALUE)
        public val environmentChannel: Channel<EnvironmentToAgentMessage> = Channel(Int.MAX_VALUE)
        public val environment: LocalAgentEnvironmentProxy = LocalAgentEnvironmentProxy(
            engineSendChannel = engineChannel,
            environmentReceiveChannel = environmentChannel,
            sessionUuid = this.sessionUuid,
            agent = strategy,
        )

        /**
         * Suspends for the whole session, and its return or throw triggers the cleanup in
         * initializeAgent's finally block.
         */
        public suspend fun run() = strategy.run(
            sessionUuid,
            userMessage,
            toolsForStages,
            llmApi,
            environment,
            config,
            pipeline,
        )
    }
}
