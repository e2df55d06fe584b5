package ai.grazie.code.lsp.server.features

import ai.grazie.code.agents.core.tools.Tool

/**
 * Forms a tree: each update may carry nested child updates, empty by default.
 */
data class AgentStateUpdate(
    val uuid: String,
    val name: String,
    val description: String?,
    val args: Tool.Args,
    val isFinished: Boolean,
    val isReadonly: Boolean = true,
    val result: String? = null,
    val children: List<AgentStateUpdate> = listOf()
)

/**
 * One state of an agent run, streamed to the client under the request's [uuid]; [isLast] marks the final one.
 */
data class AgentStateUpdateParams(
    val uuid: String,
    val chunk: AgentStateUpdate,
    val isLast: Boolean,
)
