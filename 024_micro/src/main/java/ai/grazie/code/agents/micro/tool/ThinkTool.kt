/*
 * Defines a singleton tool named "think" that takes one required string parameter. Its descriptor
 * presents it to the model as a scratchpad for reasoning. Execution ignores the argument and
 * returns empty text. Calling it therefore has no side effect, and its only value is the thought
 * the model writes as the argument.
 */
package ai.grazie.code.agents.micro.tool

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.text.text

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

public object ThinkTool : Tool<ThinkTool.Args, ToolResult.Text>() {
    /**
     * Arguments are decoded through this generated serializer. The Args property name must stay
     * "thought" to match the parameter name declared in the descriptor below.
     */
    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val descriptor: ToolDescriptor = ToolDescriptor(
        name = "think",
        description = markdown {
            +"This is a think tool - your scratchpad for anything!"
            newline()
            +"It will allow you to:"
            // Each item becomes one bullet in the markdown description sent with the tool.
            bulleted {
                item("collect your thoughts")
                item("validate that tool outputs align with your expectations")
                item("reason about next steps")
                item("reflect on whether you are still moving in the right direction")
                item("make notes about valuable insights you had")
                item("and many more...")
            }
            newline()
            +"Always end your thoughts by writing down three options of tools you could call next."
            +"And which one you think is the better option and why."
        },
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "thought",
                description = text {
                    +"A string with your thoughts."
                },
                type = ToolParameterType.String
            )
        )
    )

    @Serializable
    public data class Args(public val thought: String) : Tool.Args

    /**
     * Returns an empty text result for every input, including an empty thought.
     */
    override suspend fun execute(args: Args): ToolResult.Text {
        return ToolResult.Text("")
    }
}
