package ai.grazie.code.agents.micro.tool

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.prompt.markdown.markdown
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/**
 * Tool that gives the agent a scratchpad to think; it always returns an empty result.
 */
public object ThinkTool : Tool<ThinkTool.Args, String>() {
    /**
     * Arguments for the Think tool containing the thought to process.
     *
     * @property thought The thought to be processed
     */
    @Serializable
    public data class Args(
        @param:LLMDescription("A string with your thoughts.")
        val thought: String
    )

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val resultSerializer: KSerializer<String> = String.serializer()

    override val name: String = "think"

    override val description: String = markdown {
        +"This is a think tool - your scratchpad for anything!"
        newline()
        +"It will allow you to:"
        bulleted {
            item("collect your thoughts")
            item("validate that tool outputs align with your expectations")
            item("reason about next steps")
            item("reflect on whether you are still moving in the right direction")
            item("make notes about valuable insights you had")
            item("and many more...")
        }
        // The closing instructions ask the model to list three next tool options and pick one, so
        // each think call ends in a decision.
        newline()
        +"Always end your thoughts by writing down three options of tools you could call next."
        +"And which one you think is the better option and why."
    }

    /**
     * Returns nothing: the thought lives only in the call arguments, so this call has no side
     * effects and gives the agent no output to act on.
     */
    override suspend fun execute(args: Args): String = ""
}
