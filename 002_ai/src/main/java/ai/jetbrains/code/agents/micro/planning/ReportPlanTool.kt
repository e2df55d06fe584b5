/*
 * Lets a language model report a task plan as a tool call. The model's JSON arguments are decoded
 * into Args through argsSerializer, and the result is encoded through the String serializer.
 * Running the tool produces nothing from those arguments, so the reported plan lives entirely in
 * the decoded Args. Args can render itself as markdown, and ReportPlanStep supplies each entry of
 * its step list.
 */
package ai.jetbrains.code.agents.micro.planning

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.prompt.markdown.markdown
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/**
 * A stub implementing reporting plan in markdown format.
 */
object ReportPlanTool : Tool<ReportPlanTool.Args, String>() {
    override val argsSerializer: KSerializer<Args> = Args.serializer()
    override val resultSerializer: KSerializer<String> = String.serializer()
    /**
     * The model addresses the tool by this name, and description tells it when to call it and what
     * the call will not do.
     */
    override val name: String = "report_plan"
    override val description: String = "Reports an execution plan that the agent has devised to solve a given task. " +
            "This tool is used to document and track the strategy for completing complex tasks.\n" +
            "\n" +
            "This tool should be used when:\n" +
            "- A new plan has been created for solving a task\n" +
            "- The progress of an existing plan needs to be updated\n" +
            "- A plan needs to be reviewed or communicated\n" +
            "\n" +
            "The tool will not:\n" +
            "- Execute any of the planned steps\n" +
            "- Modify the plan structure\n" +
            "- Validate the feasibility of steps"

    /**
     * Returns an empty string whatever args holds, so a readable form of the plan comes from
     * Args.markdown instead.
     */
    override suspend fun execute(args: Args): String {
        return ""
    }

    /**
     * SerialName gives snake_case wire names where they differ, so the JSON keys are
     * general_task_description, steps and next_step. The seven-step cap and the rule that nextStep
     * names an existing id are stated only to the model, and Args itself does not check them.
     */
    @Serializable
    public data class Args(
        @LLMDescription(
            "A clear, concise summary of the overall task being planned. Must be expressed as a single sentence " +
                    "that captures the main goal."
        )
        @SerialName("general_task_description")
        override val generalTaskDescription: String,
        @LLMDescription(
            "An ordered list of steps that comprise the execution plan. Each step represents a discrete action or milestone. " +
                    "Maximum of 7 steps allowed to ensure plan remains focused and manageable."
        )
        override val steps: List<ReportPlanStep>,
        @LLMDescription(
            "Identifies the immediate next action to be taken in the plan execution. " +
                    "Must reference an existing step ID from the plan."
        )
        @SerialName("next_step")
        override val nextStep: String,
    ) : Plan {
        /**
         * Renders the task line, then one bullet per step in list order, then the next-step line.
         * nextStep is printed as given and is not looked up among the steps.
         */
        fun markdown(): String {
            return markdown {
                line {
                    bold("Task")
                    text(": ")
                    text(generalTaskDescription)
                }

                bulleted {
                    for (step in steps) {
                        // Step ids are not shown: for steps ("step1", "Set up", true) and
                        // ("step2", "Deploy", false) the items read "Set up ✔" and "Deploy", and
                        // an empty list adds no items.
                        item { +"${step.description}${if (step.done) " ✔" else ""}" }
                    }
                }
                line {
                    bold("Next step")
                    text(": ")
                    text(nextStep)
                }
            }
        }
    }

    /**
     * Keys keep the property names id, description and done. done has no Kotlin default, so each
     * step's JSON must include it.
     */
    @Serializable
    public data class ReportPlanStep(
        @LLMDescription(
            "Unique identifier for the step. Use a consistent format like 'step1', 'step2' or meaningful " +
                    "identifiers like 'setup_oauth', 'update_config'. Must be unique within the plan."
        )
        override val id: String,
        @LLMDescription(
            "Clear description of what needs to be done in this step. Must be a single, " +
                    "specific sentence describing an actionable task. Example: \"Update the authentication " +
                    "controller to handle OAuth 2.0 token validation.\""
        )
        override val description: String,
        @LLMDescription(
            "Boolean flag indicating step completion status. Set to true only when the step " +
                    "has been fully completed and verified. Default value is false for new steps."
        )
        override val done: Boolean
    ) : PlanStep
}
