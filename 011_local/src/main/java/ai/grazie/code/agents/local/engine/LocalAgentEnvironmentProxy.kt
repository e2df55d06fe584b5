package ai.grazie.code.agents.local.engine

import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.code.agents.core.model.AIAgentServiceErrorType
import ai.grazie.code.agents.core.model.message.AgentActionToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentErrorToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentTerminationToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentToEnvironmentContent
import ai.grazie.code.agents.core.model.message.AgentToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentObservationToAgentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToAgentError
import ai.grazie.code.agents.core.model.message.EnvironmentToAgentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToAgentTermination
import ai.grazie.code.agents.local.agent.AgentTerminationByClientException
import ai.grazie.code.agents.local.agent.LocalAgent
import ai.grazie.code.agents.local.api.AgentEnvironment
import ai.grazie.code.agents.local.model.message.LocalAgentEnvironmentToAgentInitialize
import ai.grazie.code.agents.local.model.message.ToolCall
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.UUID
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Each tool call sends one request and then takes the next incoming message as its reply, so calls
 * must not overlap on the same channels.
 */
public class LocalAgentEnvironmentProxy(
    val engine: SendChannel<AgentToEnvironmentMessage>,
    val environment: ReceiveChannel<EnvironmentToAgentMessage>,
    val session: UUID = UUID.random(),
    val agent: LocalAgent
) : AgentEnvironment {
    override suspend fun executeTool(functionCall: ToolCall.Signature): ToolCall.Result {
        engine.send(
            AgentActionToEnvironmentMessage(
                session = session,
                content = AgentToEnvironmentContent(
                    agent = agent.id,
                    operation = functionCall.tool,
                    input = functionCall.params
                )
            )
        )

        // Suspends until the environment answers; if the channel is closed, receive throws
        // instead.
        val response = environment.receive()

        // A tool error is handed back to the agent as readable result text. Only termination and
        // out-of-place messages throw. Termination uses the content message, else the error
        // message, else an empty string.
        return when (response) {
            is EnvironmentObservationToAgentMessage ->
                ToolCall.Result(tool = functionCall.tool, result = response.content.message)

            is EnvironmentToAgentError -> ToolCall.Result(
                tool = functionCall.tool,
                result = "Error happened when executing tool $functionCall:\n${ Json.encodeToString(AIAgentServiceError.serializer(), response.error) }"
            )

            is EnvironmentToAgentTermination -> throw AgentTerminationByClientException(
                response.content?.message ?: response.error?.message ?: ""
            )

            is LocalAgentEnvironmentToAgentInitialize -> unexpectedDoubleInitialization()
            else -> unexpectedIdeFormerMessage()
        }
    }

    /**
     * A null exception message is sent as "unknown error".
     */
    override suspend fun reportProblem(exception: Throwable) {
        logger.error(exception) { "Unexpected exception during execution" }
        engine.send(
            AgentErrorToEnvironmentMessage(
                session = session,
                error = AIAgentServiceError(AIAgentServiceErrorType.UNEXPECTED_ERROR, exception.message ?: "unknown error")
            )
        )
    }

    /**
     * Ends the session under the operation name "__terminate__". A null result is sent as a JSON
     * null under "result".
     */
    override suspend fun sendResult(result: String?) {
        engine.send(
            AgentTerminationToEnvironmentMessage(
                session = session,
                content = AgentToEnvironmentContent(
                    agent = agent.id,
                    operation = "__terminate__",
                    input = JsonObject(mapOf("result" to JsonPrimitive(result)))
                )
            )
        )
    }

    companion object {
        private val logger: MPPLogger = LoggerFactory.create(LocalAgentEnvironmentProxy::class.simpleName!!)
    }
}
