/*
 * Implements a singleton "think" tool. The model calls it with a single thought string, and the
 * tool returns an empty result with no other effect. The descriptor advertises the tool and its
 * one required parameter. Args with its generated serializer decodes the call arguments for
 * doExecute.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.jetbrains.code.prompt.text.text

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Base internal tool to think
 */
object ThinkTool : MicroAgentToolBase<ThinkTool.Args>() {

    @Serializable
    data class Args(val thought: String) : Tool.Args

    /**
     * Decodes the model's call arguments into Args before doExecute runs.
     */
    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * The model sees only this name, description and parameter list when deciding to call the
     * tool.
     */
    override val descriptor = ToolDescriptor(
        name = "think",
        description = text {
            +"Tool is dedicated to internal reasoning and expression. "
            +"It is intended for the model to articulate a thought process without triggering any direct action or external effect. "
            +"This tool does not interact with any external services or perform any data processing beyond logging the thought."
        },
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "thought",
                description = text {
                    +"A string representing the internal thought or reasoning process of the model. "
                    +"This parameter should be used exclusively to document internal reflections or intermediate reasoning steps. "
                    +"It is crucial that the input is clear and concise, as this tool does not validate or transform the input in any way. "
                    +"Avoid using this parameter to convey commands or trigger operations."
                },
                ToolParameterType.String
            )
        )
    )

    /**
     * The thought is not read; every call returns the same empty string.
     */
    override suspend fun doExecute(args: Args): String {
        return ""
    }
}
