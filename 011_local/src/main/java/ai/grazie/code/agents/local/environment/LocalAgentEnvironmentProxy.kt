/*
 * Connects an agent strategy to an outside environment over two coroutine channels. Tool calls and
 * status go out as messages tagged with the session id, and the replies come back as
 * ReceivedToolResult values. executeTool and executeTools each send one request and then wait in
 * receive. receive turns a termination message into an exception and passes a second
 * initialization message to unexpectedDoubleInitialization. An error reply becomes result text for
 * each call instead of being thrown. Every outgoing message carries the sessionUuid fixed at
 * construction.
 */
package ai.grazie.code.agents.local.environment

import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.code.agents.core.model.AIAgentServiceErrorType
import ai.grazie.code.agents.core.model.message.AgentErrorToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentTerminationToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentToolCallMultipleToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentToolCallSingleToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentToolCallToEnvironmentContent
import ai.grazie.code.agents.core.model.message.EnvironmentInitializeToAgentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToAgentErrorMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToAgentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToAgentTerminationMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToolResultContent
import ai.grazie.code.agents.core.model.message.EnvironmentToolResultMultipleToAgentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToolResultSingleToAgentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToolResultToAgentContent
import ai.grazie.code.agents.local.agent.AgentTerminationByClientException
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.engine.unexpectedDoubleInitialization
import ai.grazie.code.agents.local.engine.unexpectedIdeFormerMessage
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.UUID
import ai.jetbrains.code.prompt.message.Message
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.json.Json

/**
 * Each tool call sends one request and then takes the next incoming message as its reply, so calls
 * must not overlap on the same channels.
 */
public class LocalAgentEnvironmentProxy(
    private val engineSendChannel: SendChannel<AgentToEnvironmentMessage>,
    private val environmentReceiveChannel: ReceiveChannel<EnvironmentToAgentMessage>,
    private val sessionUuid: UUID = UUID.random(),
    private val agent: LocalAgentStrategy
) : AgentEnvironment {
    /**
     * Only a single-result reply is accepted. An error reply becomes an error result for this
     * call. Any other message type goes to unexpectedIdeFormerMessage.
     */
    override suspend fun executeTool(toolCall: Message.Tool.Call): ReceivedToolResult {
        engineSendChannel.send(AgentToolCallSingleToEnvironmentMessage(sessionUuid, toolCall.toContent()))
        return when (val response = receive()) {
            is EnvironmentToolResultSingleToAgentMessage -> response.content.toResult()
            is EnvironmentToAgentErrorMessage -> toolCall.error(response.error)
            else -> unexpectedIdeFormerMessage()
        }
    }

    /**
     * All calls travel in one message, in list order. An error reply fans out to one result per
     * input call: three calls give three results with the same error text. On success the list
     * comes from the reply content, and its length is not checked against toolCalls.
     */
    override suspend fun executeTools(toolCalls: List<Message.Tool.Call>): List<ReceivedToolResult> {
        engineSendChannel.send(AgentToolCallMultipleToEnvironmentMessage(sessionUuid, toolCalls.map { it.toContent() }))
        return when (val response = receive()) {
            is EnvironmentToolResultMultipleToAgentMessage -> response.content.map { it.toResult() }
            is EnvironmentToAgentErrorMessage -> toolCalls.map { it.error(response.error) }
            else -> unexpectedIdeFormerMessage()
        }
    }

    /**
     * Suspends until the environment answers; if the channel is closed, receive throws instead.
     * Termination ends the agent: it uses the content message, else the error message, else an
     * empty string.
     */
    private suspend fun receive(): EnvironmentToAgentMessage = when (val response = environmentReceiveChannel.receive()) {
        is EnvironmentToAgentTerminationMessage -> throw AgentTerminationByClientException(
            response.content?.message ?: response.error?.message ?: ""
        )

        is EnvironmentInitializeToAgentMessage -> unexpectedDoubleInitialization()
        else -> response
    }

    /**
     * Tags the call with agent.id and keeps the call id, tool name and raw contentJson, so a reply
     * can be matched back to its call.
     */
    private fun Message.Tool.Call.toContent() = AgentToolCallToEnvironmentContent(agent.id, id, tool, contentJson)

    /**
     * The structured toolResult is filled only when the content is an
     * EnvironmentToolResultContent. Any other content type yields null there, and only the message
     * text remains.
     */
    private fun EnvironmentToolResultToAgentContent.toResult() =
        ReceivedToolResult(toolCallId, toolName, message, (this as? EnvironmentToolResultContent)?.toolResult)

    // A tool error is handed back to the agent as readable result text.
    private fun Message.Tool.Call.error(error: AIAgentServiceError) = ReceivedToolResult(
        id, tool, "Error happened when executing tool $tool:\n${Json.encodeToString(AIAgentServiceError.serializer(), error)}", null
    )

    /**
     * A null exception message is sent as "unknown error".
     */
    override suspend fun reportProblem(exception: Throwable) {
        // Logging happens before the send, so the exception is recorded even if the send suspends
        // or throws.
        logger.error(exception) { "Unexpected exception during execution" }
        engineSendChannel.send(
            AgentErrorToEnvironmentMessage(
                sessionUuid = sessionUuid,
                error = AIAgentServiceError(AIAgentServiceErrorType.UNEXPECTED_ERROR, exception.message ?: "unknown error")
            )
        )
    }

    /**
     * A null result is forwarded unchanged; no placeholder text is substituted here.
     */
    override suspend fun sendTermination(result: String?) {
        engineSendChannel.send(AgentTerminationToEnvironmentMessage(sessionUuid, result))
    }

    private companion object {
        /**
         * The logger takes the class's simple name. The !! cannot fail because this class is
         * named.
         */
        private val logger: MPPLogger = LoggerFactory.create(LocalAgentEnvironmentProxy::class.simpleName!!)
    }
}
