/*
 * Stand-in for the AI platform's LLM service (a server that cannot be had). It runs in-process and
 * computes every answer from its request:
 * - tool calls only where the request's user text asks for them, by lines `CALL <tool> <json args>`
 *   for a tool the request offers; consecutive CALL lines form one turn, and each answer issues the
 *   next turn that the conversation has not issued yet;
 * - otherwise text: a minimal JSON instance of the requested schema, else the last tool result,
 *   else the last user message;
 * - a task call (whose prompt lives on the server) answers with the task's name and its first
 *   parameter, e.g. the selection to explain;
 * - credits spent per token, reported after each answer.
 * Any non-empty sign-in token is accepted; a missing one is refused as Unauthorized.
 */
package ai.grazie.api.gateway.client

import ai.grazie.api.gateway.api.llm.LlmAPI.Chat.Stream.V8.LLMData
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantToolCallMessage
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.data.TaskStreamExecutionMetadata
import ai.grazie.model.task.data.TaskStreamQuotaMetaData
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.utils.attributes.Attributes
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.ConcurrentHashMap

public object LLMServiceStandIn {
    /** Credits of each token; every request costs one. */
    public const val MAX_CREDITS: Double = 1000.0

    private val spent = ConcurrentHashMap<String, Double>()

    private val callLine = Regex("""^CALL\s+(\S+)\s*(.*)$""")

    /** Refuses a request without a sign-in token. */
    public fun authorize(token: String?): String =
        token?.takeIf { it.isNotBlank() } ?: throw HTTPStatusException.Unauthorized("Unauthorized: no sign-in token")

    /** Answers a chat request as the pieces of a streamed answer. */
    public fun chat(token: String?, chat: LLMChat, parameters: Attributes): List<LLMData> {
        val user = authorize(token)
        val offered = (parameters[LLMParameters.functions] as? Attributes.Value.Json)
            ?.let { Json.parseToJsonElement(it.value).jsonArray.map { f -> f.jsonObject["name"]!!.jsonPrimitive.content } }
            .orEmpty()
        val turns = chat.messages.filter { it.role == LLMChatRole.User }.flatMap { callTurns(it.text, offered) }
        val issued = issuedTurns(chat)
        val answer = if (issued < turns.size) {
            turns[issued].flatMapIndexed { index, (tool, args) ->
                // A call arrives in two pieces: id and name first, then the rest of its arguments.
                val cut = args.length / 2
                listOf(LLMData.ToolCall("call_${issued}_$index", tool, args.take(cut)), LLMData.ToolCall(content = args.drop(cut)))
            } + LLMData.FinishMetadata("tool_calls")
        } else {
            text(chat, parameters).split(Regex("(?<= )")).map { LLMData.Content(it) } + LLMData.FinishMetadata("stop")
        }
        val total = spent.merge(user, 1.0, Double::plus)!!
        return answer + LLMData.QuotaMetadata(total, MAX_CREDITS, MAX_CREDITS - total)
    }

    /** Answers a task call as the pieces of a streamed answer. */
    public fun task(token: String?, call: TaskCall): List<TaskStreamData> {
        val user = authorize(token)
        val input = call.parameters.values.values.firstOrNull()?.let { (it as? JsonPrimitive)?.content ?: it.toString() }.orEmpty()
        val text = "${call.solving.name.name}: $input"
        val total = spent.merge(user, 1.0, Double::plus)!!
        return text.split(Regex("(?<= )")).map { TaskStreamText(it) } +
            TaskStreamExecutionMetadata("stop") + TaskStreamQuotaMetaData(total, MAX_CREDITS, MAX_CREDITS - total)
    }

    /** Credits of [token]: spent, max and left. */
    public fun quota(token: String?): Triple<Double, Double, Double> {
        val total = spent[authorize(token)] ?: 0.0
        return Triple(total, MAX_CREDITS, MAX_CREDITS - total)
    }

    private fun callTurns(text: String, offered: List<String>): List<List<Pair<String, String>>> {
        val turns = mutableListOf<MutableList<Pair<String, String>>>()
        var open = false
        for (line in text.lines()) {
            val match = callLine.find(line.trim())
            if (match != null && match.groupValues[1] in offered) {
                if (!open) turns += mutableListOf<Pair<String, String>>()
                turns.last() += match.groupValues[1] to match.groupValues[2].ifBlank { "{}" }
                open = true
            } else if (line.isBlank()) {
                open = false
            }
        }
        return turns
    }

    /** Consecutive tool-call messages of the assistant are one turn. */
    private fun issuedTurns(chat: LLMChat): Int =
        chat.messages.zipWithNext().count { (a, b) -> a !is LLMChatAssistantToolCallMessage && b is LLMChatAssistantToolCallMessage } +
            (if (chat.messages.firstOrNull() is LLMChatAssistantToolCallMessage) 1 else 0)

    private fun text(chat: LLMChat, parameters: Attributes): String {
        val format = (parameters[LLMParameters.responseFormat] as? Attributes.Value.Json)?.let { Json.parseToJsonElement(it.value).jsonObject }
        format?.get("schema")?.let { schema -> return instance(schema.jsonObject, schema.jsonObject).toString() }
        val last = chat.messages.lastOrNull { it.role != LLMChatRole.System }
        return last?.text ?: ""
    }

    /** The smallest value that [schema] admits: required properties only, empty texts and lists, first choices. */
    private fun instance(schema: JsonObject, root: JsonObject): JsonElement {
        schema["const"]?.let { return it }
        schema["\$ref"]?.let { ref ->
            val name = ref.jsonPrimitive.content.substringAfterLast('/')
            return instance(root["\$defs"]!!.jsonObject[name]!!.jsonObject, root)
        }
        schema["enum"]?.let { return it.jsonArray.first() }
        (schema["oneOf"] ?: schema["anyOf"])?.let { return instance(it.jsonArray.first().jsonObject, root) }
        val type = schema["type"]?.let { if (it is JsonArray) it.first() else it }?.jsonPrimitive?.content
        return when (type) {
            "object" -> {
                val properties = schema["properties"]?.jsonObject ?: JsonObject(emptyMap())
                val required = schema["required"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
                buildJsonObject { required.forEach { name -> properties[name]?.let { put(name, instance(it.jsonObject, root)) } } }
            }
            "array" -> JsonArray(emptyList())
            "string" -> JsonPrimitive("")
            "integer", "number" -> JsonPrimitive(0)
            "boolean" -> JsonPrimitive(false)
            else -> JsonNull
        }
    }
}
