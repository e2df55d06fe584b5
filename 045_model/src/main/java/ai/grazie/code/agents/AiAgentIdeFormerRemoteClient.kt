/*
 * Runs a remote tool-calling loop: run wraps runTurns, which keeps a message list that starts with
 * a system prompt, sends it each turn with the tools' schemas, collects the streamed tool calls,
 * and appends each call and its result text before the next turn. call finds the tool by name,
 * reports progress to the callback, then validates and evaluates it. The callback gets one
 * InProgress per tool found and the final state once.
 */
package ai.grazie.code.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.llm.tools.LLMAgentTool
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantToolCallMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatToolResultMessage
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.data.stream.LLMStreamToolCall
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * An agent whose decisions are made remotely, by the AI platform that [client] reaches, while its
 * [tools] run here on the project at [root] (the [Scope] the tools work in is the caller's). Each
 * turn sends the conversation with the tools' schemas; the tool calls of the answer are validated,
 * run and answered, until the platform answers in text.
 */
public open class AiAgentIdeFormerRemoteClient<Path, Scope>(
    public val agentId: AgentId,
    public val root: Path,
    public val tools: List<LLMAgentTool<Path>>,
    private val client: SuspendableAPIGatewayClient,
    private val maxIterations: Int = 50,
) : AiAgentClient<Path> {
    override suspend fun run(request: List<LLMChatMessage>, callback: AiAgentClient.Callback<Path>): AiAgentState<Path> {
        val state = try {
            runTurns(request, callback)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AiAgentState.Error(e.message ?: "Agent ${agentId.id} failed", e.stackTraceToString())
        }
        callback.onUpdate(state)
        return state
    }

    private suspend fun runTurns(request: List<LLMChatMessage>, callback: AiAgentClient.Callback<Path>): AiAgentState<Path> {
        val messages = mutableListOf<LLMChatMessage>(LLMChatSystemMessage(SYSTEM_PROMPT))
        messages += request
        // Built once, so every turn sends the same schemas.
        val functions = JsonArray(tools.map { tool ->
            buildJsonObject {
                put("name", tool.name)
                put("description", tool.description)
                put("parameters", tool.schema())
            }
        })
        val parameters = Attributes.empty.put(LLMParameters.functions, Attributes.Value.Json(functions.toString()))
        // At most maxIterations requests; with 0 the loop is skipped and the Error below is
        // returned.
        repeat(maxIterations) {
            val calls = mutableListOf<LLMChatAssistantToolCallMessage>()
            val text = StringBuilder()
            client.llm().v8().chat(LLMPromptID(agentId.id), OpenAIProfileIDs.Chat.GPT4o, LLMChat(messages), parameters).toList().forEach { data ->
                when {
                    // A named chunk starts a new call, and so does a nameless one while no call
                    // exists (with an empty name), which keeps calls.last() below from meeting an
                    // empty list.
                    data is LLMStreamToolCall && (data.name != null || calls.isEmpty()) -> calls += LLMChatAssistantToolCallMessage(data.id ?: "", data.name.orEmpty(), data.content)
                    // Other nameless chunks extend the last call's arguments, e.g. {"pa and
                    // th":"a"} join into {"path":"a"}.
                    data is LLMStreamToolCall -> calls[calls.lastIndex] = calls.last().let { it.copy(arguments = it.arguments + data.content) }
                    data is LLMStreamText -> text.append(data.content)
                }
            }
            // A turn without tool calls ends the run as Completed, whatever text it had.
            if (calls.isEmpty()) return AiAgentState.Completed(root)
            messages += calls
            // Results follow the calls in order, each tied to its call by id.
            for (call in calls) messages += LLMChatToolResultMessage(call.id, call.name, call(call, callback))
        }
        return AiAgentState.Error("Agent ${agentId.id} did not finish in $maxIterations turns")
    }

    /** Runs [call]; the text tells the platform what came of it. */
    private suspend fun call(call: LLMChatAssistantToolCallMessage, callback: AiAgentClient.Callback<Path>): String {
        // An unknown name is answered as an error text and the loop goes on.
        val tool = tools.firstOrNull { it.name == call.name } ?: return "Error: no tool ${call.name}"
        // Arguments that are not a JSON object become an empty one, leaving validate to reject
        // them.
        val values = runCatching { Json.parseToJsonElement(call.arguments).jsonObject }.getOrElse { JsonObject(emptyMap()) }
        callback.onUpdate(AiAgentState.InProgress(root, tool.description, values.toString()))
        // doEval runs only after validate succeeds; a failed Result or an exception thrown by
        // doEval becomes the failure.
        val result = tool.validate(root, values).mapCatching { tool.doEval(root, values).getOrThrow() }
        return result.fold({ "Done" }, { "Error: ${it.message}" })
    }

    private companion object {
        const val SYSTEM_PROMPT = "You build what the user asks for in the project, calling the tools. " +
            "Paths are relative to the project root. Answer in text when you are done."
    }
}
