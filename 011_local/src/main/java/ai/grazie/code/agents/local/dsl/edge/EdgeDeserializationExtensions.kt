package ai.grazie.code.agents.local.dsl.edge

import ai.grazie.code.agents.local.model.message.ToolCall
import ai.jetbrains.code.prompt.message.Message.Tool as ToolMessage

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Gets [ToolCall.Signature] from the call response message
 */
fun ToolMessage.Call.signature(): ToolCall.Signature = ToolCall.Signature(
    name = tool,
    parameters = Json.parseToJsonElement(content).jsonObject
)
