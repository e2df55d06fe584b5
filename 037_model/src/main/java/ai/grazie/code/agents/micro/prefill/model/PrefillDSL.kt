package ai.grazie.code.agents.micro.prefill.model

import ai.koog.agents.core.environment.AIAgentEnvironment
import ai.grazie.code.agents.local.environment.ReceivedToolResult
import ai.koog.agents.core.environment.executeTool
import ai.grazie.code.agents.core.tools.Tool
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message
import ai.koog.prompt.message.ResponseMetaInfo
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * DSL to manage pre-fills.
 */
class PrefillDSL(
    private val environment: AIAgentEnvironment,
    private val prompt: Prompt,
    private val clock: Clock = Clock.System,
) {
    /**
     * Call ids continue from the prompt's message count and increase per call, so ids from one
     * instance are distinct.
     */
    private var counter = prompt.messages.size

    val messages = mutableListOf<Message.Tool>()

    /**
     * Execute a tool using an environment, add the pair of tool call and tool result to prefill.
     *
     * @return decoded tool result
     */
    suspend fun <T, R> execute(tool: Tool<T, R>, args: T): R? {
        val call = Message.Tool.Call(
            id = "prefill-tool-${tool.name}-${counter++}",
            tool = tool.name,
            content = tool.encodeArgs(args).toString(),
            metaInfo = ResponseMetaInfo.create(clock)
        )

        val result = environment.executeTool(call)

        // The call goes in before its result, keeping each pair in order. If executeTool throws,
        // neither message is recorded.
        messages += call
        messages += result.toMessage()

        // A null result still leaves the call and result messages recorded.
        return result.result?.let {
            tool.decodeResult(it)
        }
    }

    /**
     * Decoded arguments of every call to [tool] found in the prompt.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> calls(tool: Tool<T, *>): List<T> {
        // Reads only the original prompt, not calls added by execute.
        return prompt.messages.filterIsInstance<Message.Tool.Call>()
            .filter { it.tool == tool.name }
            .map { tool.decodeArgs(Json.decodeFromString<JsonObject>(it.content)) }
    }

    /**
     * Pre-fill tool call only if tool call id and tool name are matching.
     */
    suspend fun <T, R> ifCall(tool: Tool<T, R>, call: Message.Tool.Call, result: ReceivedToolResult, body: suspend PrefillDSL.(T, R) -> Unit) {
        // A mismatched tool name or id skips silently.
        if (call.tool != tool.name || result.id != call.id) {
            return
        }

        // A missing result also skips body.
        val rawResult = result.result ?: return

        val args = tool.decodeArgs(Json.decodeFromString<JsonObject>(call.content))
        val res = tool.decodeResult(rawResult)

        body(this, args, res)
    }
}
