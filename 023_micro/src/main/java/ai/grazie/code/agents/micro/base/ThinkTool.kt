/*
 * Declares a tool named think with a single required string argument, thought, so the model can
 * record reasoning as a tool call. The descriptor advertises the tool's name and parameter to the
 * model, and the serializer maps the call's arguments onto Args.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

object ThinkTool : MicroAgentToolBase<ThinkTool.Args>() {

    /**
     * The property name matches the parameter name, thought, that the descriptor declares.
     */
    @Serializable
    data class Args(val thought: String) : Tool.Args

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val descriptor: ToolDescriptor = ToolDescriptor(
        name = "think",
        description = text { +"Think about the task and record your reasoning without taking any action." },
        requiredParameters = listOf(
            ToolParameterDescriptor(name = "thought", description = text { +"The thought to record." }, type = ToolParameterType.String)
        )
    )

    // Thinking has no side effects; the tool only records the thought in the call itself.
    override suspend fun doExecute(args: Args): String = String()
}
