/*
 * Turns a prompt into one LLM chat request and turns the streamed answer back into response
 * messages. execute maps each message to its chat type, merges the prompt's params with the
 * executor's, folds them and the tools into request attributes, and collects the whole stream
 * under retrying; responses then joins the chunks. Quota data found in a stream is stored as
 * shared state, and quota reports it until a later stream replaces it.
 */
package ai.jetbrains.code.prompt.executor.grazie

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.engine.toLLMFunctionParameters
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatAssistantToolCallMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatToolResultMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFinishMetaData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamQuotaMetaData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.data.stream.LLMStreamToolCall
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.grazie.converters.toProfileID
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message
import ai.jetbrains.code.prompt.params.LLMParams
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sends prompts to the AI platform's LLM chat through [api]: the prompt's messages become the
 * chat, the tools its functions, and the streamed answer becomes text and tool-call messages.
 * [params] fill in what a prompt's own params leave unset; a request that fails with a retryable
 * error is sent again, [retries] times at most.
 */
public class GrazieCodePromptExecutor(
    private val api: SuspendableAPIGatewayClient,
    private val params: LLMParams = LLMParams(),
    private val retries: Int = 3,
) : CodePromptExecutor {
    /**
     * Written while a stream is read and read by quota from any thread; Volatile makes the latest
     * write visible. Stays null until some stream carries quota data.
     */
    @Volatile
    private var lastQuota: CodePromptExecutor.Quota? = null

    override suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response> {
        val chat = LLMChat(prompt.messages.map { it.toChatMessage() })
        val parameters = parameters(prompt.params.default(params), tools)
        // toList runs inside retrying, so a failure at any point while the stream is collected
        // sends the whole request again and drops the chunks received so far.
        val stream = retrying { api.llm().v8().chat(LLMPromptID(prompt.id), prompt.model.toProfileID(), chat, parameters).toList() }
        return responses(stream)
    }

    override suspend fun quota(): CodePromptExecutor.Quota? = lastQuota

    /**
     * A non-retryable error is rethrown at once. Otherwise, with retries = 3 there are at most
     * four attempts, and with retries = 0 only one.
     */
    private suspend fun <T> retrying(request: suspend () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return request()
            } catch (e: Exception) {
                if (++attempt > retries || !IsRetryableError(e)) throw e
            }
        }
    }

    /**
     * A tool call or result without an id uses the tool's name as its id, so a call and its result
     * that both lack ids still carry the same value.
     */
    private fun Message.toChatMessage(): LLMChatMessage = when (this) {
        is Message.System -> LLMChatSystemMessage(content)
        is Message.User -> LLMChatUserMessage(content)
        is Message.Assistant -> LLMChatAssistantMessage(content)
        is Message.Tool.Call -> LLMChatAssistantToolCallMessage(id ?: tool, tool, content)
        is Message.Tool.Result -> LLMChatToolResultMessage(id ?: tool, tool, content)
    }

    /**
     * Each param adds an attribute only when it is set, so an unset param sends nothing.
     * speculation is sent as the predicted output and maxTokens as the length. Only a JSON schema
     * becomes a response format.
     */
    private fun parameters(params: LLMParams, tools: List<ToolDescriptor>): Attributes {
        var attributes = Attributes.empty
        params.temperature?.let { attributes = attributes.put(LLMParameters.temperature, Attributes.Value.Double(it)) }
        params.speculation?.let { attributes = attributes.put(LLMParameters.predictedOutput, Attributes.Value.String(it)) }
        params.maxTokens?.let { attributes = attributes.put(LLMParameters.length, Attributes.Value.Long(it)) }
        (params.schema as? LLMParams.Schema.JSON)?.let { schema ->
            val format = buildJsonObject {
                // The format object is {type: "json", name, schema}, and it is sent as a JSON
                // attribute in string form.
                put("type", "json")
                put("name", schema.name)
                put("schema", schema.schema)
            }
            attributes = attributes.put(LLMParameters.responseFormat, Attributes.Value.Json(format.toString()))
        }
        // With no tools, the functions attribute is left out rather than sent as an empty array.
        if (tools.isNotEmpty()) {
            val functions = JsonArray(tools.map { tool ->
                buildJsonObject {
                    put("name", tool.name)
                    put("description", tool.description)
                    put("parameters", tool.toLLMFunctionParameters().schema.json)
                }
            })
            attributes = attributes.put(LLMParameters.functions, Attributes.Value.Json(functions.toString()))
        }
        return attributes
    }

    /** Text first, then the tool calls in the order they came; a call's pieces after the first add to its arguments. */
    private fun responses(stream: List<LLMStreamData>): List<Message.Response> {
        // All text chunks join into one text, even when tool chunks come between them.
        val text = StringBuilder()
        // Each entry holds an id, a tool name and the argument text built so far. A chunk with a
        // name starts a new call. A chunk without a name extends the last call, or starts a call
        // with an empty name if there is none yet. For example, the chunks (id a, name f,
        // "{\"x\"") and (no name, ":1}") give one call f with the arguments {"x":1}. Function-call
        // chunks never carry an id.
        val calls = mutableListOf<Triple<String?, String, StringBuilder>>()
        // The last finish reason in the stream wins; it stays null if the stream sends none.
        var finishReason: String? = null
        for (data in stream) when (data) {
            is LLMStreamText -> text.append(data.content)
            is LLMStreamToolCall ->
                if (data.name != null || calls.isEmpty()) calls += Triple(data.id, data.name.orEmpty(), StringBuilder(data.content))
                else calls.last().third.append(data.content)
            is LLMStreamFunctionCall ->
                if (data.name != null || calls.isEmpty()) calls += Triple(null, data.name.orEmpty(), StringBuilder(data.content))
                else calls.last().third.append(data.content)
            is LLMStreamFinishMetaData -> finishReason = data.reason
            is LLMStreamQuotaMetaData -> lastQuota = CodePromptExecutor.Quota(data.spent, data.max, data.current)
        }
        val toolCalls = calls.map { (id, name, args) -> Message.Tool.Call(id, name, args.toString()) }
        // An answer made only of tool calls has no assistant message. Otherwise the assistant
        // text, which may be empty, comes first with its finish reason, followed by the calls. An
        // empty stream therefore gives one empty assistant message.
        return if (text.isEmpty() && toolCalls.isNotEmpty()) toolCalls
        else listOf(Message.Assistant(text.toString(), finishReason)) + toolCalls
    }
}
