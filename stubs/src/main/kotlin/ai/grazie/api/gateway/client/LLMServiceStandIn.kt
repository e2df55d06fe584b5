/*
 * Stand-in for the AI platform's LLM service (a server that cannot be had). It runs in-process and
 * computes every answer from its request:
 * - tool calls only where the request's user text asks for them, by lines `CALL <tool> <json args>`
 *   (also inside a `> ` quote block) for a tool the request offers; consecutive CALL lines form one turn, and each answer issues the
 *   next turn that the conversation has not issued yet (counted by the calls it holds);
 * - otherwise text: a minimal JSON instance of the requested schema, else the last tool result,
 *   else the last user message;
 * - a task call (whose prompt lives on the server) answers with the task's name and its first
 *   parameter, e.g. the selection to explain; the assistant chat task calls its functions by the
 *   same CALL lines, else answers the last function result or user message; a web search finds
 *   no pages (there is no network) and says so for its query;
 * - embeddings from the words of each text, each word hashed to a place and sign in the vector,
 *   so equal texts get equal vectors and texts sharing words are near;
 * - credits spent per token, reported after each answer.
 * Any non-empty sign-in token is accepted; a missing one is refused as Unauthorized.
 */
package ai.grazie.api.gateway.client

import ai.grazie.api.gateway.api.llm.LlmAPI.Chat.Stream.V8.LLMData
import ai.grazie.gen.tasks.text.webSearch.WebSearchTaskDescriptor
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantToolCallMessage
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.data.TaskStreamExecutionMetadata
import ai.grazie.model.task.data.TaskStreamQuotaMetaData
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.library.v2.chat.CodeAIAssistantTask
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatUserMessage
import ai.grazie.model.task.library.webSearch.WebSearchTaskResult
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
import kotlin.math.sqrt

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
        val issued = chat.messages.count { it is LLMChatAssistantToolCallMessage }
        val calls = nextCalls(chat.messages.filter { it.role == LLMChatRole.User }.map { it.text }, offered, issued)
        val answer = if (calls.isNotEmpty()) {
            calls.flatMap { call ->
                // A call arrives in two pieces: id and name first, then the rest of its arguments.
                val cut = call.arguments.length / 2
                listOf(LLMData.ToolCall(call.id, call.tool, call.arguments.take(cut)), LLMData.ToolCall(content = call.arguments.drop(cut)))
            } + LLMData.FinishMetadata("tool_calls")
        } else {
            pieces(text(chat, parameters)).map { LLMData.Content(it) } + LLMData.FinishMetadata("stop")
        }
        val total = spent.merge(user, 1.0, Double::plus)!!
        return answer + LLMData.QuotaMetadata(total, MAX_CREDITS, MAX_CREDITS - total)
    }

    /** Answers a task call as the pieces of a streamed answer. */
    public fun task(token: String?, call: TaskCall): List<TaskStreamData> {
        val user = authorize(token)
        val answer = if (call.solving.name == CodeAIAssistantTask.name) assistant(call)
        else if (call.solving.name == WebSearchTaskDescriptor.name) webSearch(call)
        else {
            val input = call.parameters.values.values.firstOrNull()?.let { (it as? JsonPrimitive)?.content ?: it.toString() }.orEmpty()
            pieces("${call.solving.name.name}: $input").map { TaskStreamText(it) }
        }
        val total = spent.merge(user, 1.0, Double::plus)!!
        return answer + TaskStreamExecutionMetadata("stop") + TaskStreamQuotaMetaData(total, MAX_CREDITS, MAX_CREDITS - total)
    }

    /** The web is out of reach: the search answers that nothing was found for its query. */
    private fun webSearch(call: TaskCall): List<TaskStreamData> {
        val query = call.parameters[WebSearchTaskDescriptor.input].query
        val result = WebSearchTaskResult(answer = "Nothing was found on the web for \"$query\".")
        return pieces(Json.encodeToString(WebSearchTaskResult.serializer(), result)).map { TaskStreamText(it) }
    }

    /** The assistant chat: calls of the offered functions where the user text asks, else the last function result or user message. */
    private fun assistant(call: TaskCall): List<TaskStreamData> {
        fun <T> parameter(key: TaskParameters.Key<T>) = Json.decodeFromJsonElement(key.serializer, call.parameters.values.getValue(key.name))
        val messages = parameter(CodeAIAssistantTask.Schema.chat).messages
        val users = messages.filterIsInstance<TasksChatUserMessage>().map { it.content }
        val calls = nextCalls(users, parameter(CodeAIAssistantTask.Schema.functions), messages.count { it is TasksChatFunctionCallMessage })
        if (calls.isNotEmpty()) return calls.map { TaskStreamFunctionCall(it.tool, it.arguments) }
        val text = when (val last = messages.lastOrNull()) {
            is TasksChatFunctionResponseMessage -> last.result
            else -> users.lastOrNull().orEmpty()
        }
        return pieces(text).map { TaskStreamText(it) }
    }

    public const val EMBEDDING_DIMENSION: Int = 256

    /** The unit-length embeddings of [texts], of [dimension] values each. */
    public fun embed(token: String?, texts: List<String>, dimension: Int): List<DoubleArray> {
        authorize(token)
        return texts.map { text ->
            val vector = DoubleArray(dimension)
            text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.forEach { word ->
                val hash = word.hashCode()
                vector[Math.floorMod(hash, dimension)] += if (hash and Int.MIN_VALUE == 0) 1.0 else -1.0
            }
            val norm = sqrt(vector.sumOf { it * it })
            if (norm > 0) vector.indices.forEach { vector[it] /= norm }
            vector
        }
    }

    /** A call of [tool] that a user text asks for; [id] tells its turn and place in the turn. */
    private data class Call(val id: String, val tool: String, val arguments: String)

    /**
     * The calls of the first turn that the conversation has not issued in full, after [issued]
     * calls; none when every turn is issued.
     */
    private fun nextCalls(userTexts: List<String>, offered: List<String>, issued: Int): List<Call> {
        val turns = mutableListOf<MutableList<Call>>()
        for (text in userTexts) {
            var open = false
            for (line in text.lines()) {
                // A line of a quote block ("> ") counts as the line it quotes.
                val quoted = line.trim().removePrefix(">").trim()
                val match = callLine.find(quoted)
                if (match != null && match.groupValues[1] in offered) {
                    if (!open) turns += mutableListOf<Call>()
                    val turn = turns.last()
                    turn += Call("call_${turns.size - 1}_${turn.size}", match.groupValues[1], match.groupValues[2].ifBlank { "{}" })
                    open = true
                } else if (quoted.isBlank()) {
                    open = false
                }
            }
        }
        var before = 0
        for (turn in turns) {
            if (issued < before + turn.size) return turn.drop(issued - before)
            before += turn.size
        }
        return emptyList()
    }

    /** Splits an answer into the pieces of a stream, a word each. */
    private fun pieces(text: String): List<String> = text.split(Regex("(?<= )"))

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
