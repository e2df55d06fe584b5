/*
 * Exposes a planning agent as a tool named "agent-plan": the optional path string is turned into a
 * Path by the supplied serialization, then the query, the tool's action descriptors, that path and
 * any previous plan with its issues go to AgentPlan.execute, whose string result is the tool's
 * output. The descriptor marks only query as required, matching the null defaults in Args.
 */
package ai.grazie.code.agents.micro.plan

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

class AgentPlanTool<Path>(
    val serialization: FileSystemProvider.Serialization<Path>,
    val agent: AgentPlan<Path>,
    val actions: List<ToolDescriptor>,
) : SimpleTool<AgentPlanTool.Args>() {
    /**
     * Property names must equal the descriptor's parameter names, since the serialized arguments
     * are decoded by them; the three optional ones become null when omitted.
     */
    @Serializable
    data class Args(
        val query: String,
        val path: String? = null,
        val previous_plan_text: String? = null,
        val previous_plan_issues: String? = null,
    ) : Tool.Args

    override val argsSerializer = Args.serializer()

    override val descriptor = ToolDescriptor(
        name = "agent-plan",
        description = "Runs an agent to decompose task into specific actions and build a detailed plan for executing it or update previous plan if something gone wrong",
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "query",
                description = "The task description to build a plan for",
                type = ToolParameterType.String,
            ),
        ),
        optionalParameters = listOf(
            ToolParameterDescriptor(
                name = "path",
                description = "Absolute path to focus the plan on",
                type = ToolParameterType.String,
            ),
            ToolParameterDescriptor(
                name = "previous_plan_text",
                description = "Previous plan that needs to be improved",
                type = ToolParameterType.String,
            ),
            ToolParameterDescriptor(
                name = "previous_plan_issues",
                description = "Description of what is incorrect in the previous plan",
                type = ToolParameterType.String,
            ),
        ),
    )

    override suspend fun doExecute(args: Args): String {
        // An absent path stays null and is not parsed; a given one is read as an absolute path.
        val path = args.path?.let { serialization.fromAbsoluteString(it) };
        // Arguments are passed by position, so their order must match the parameters of
        // AgentPlan.execute.
        return agent.execute(
            args.query,
            this@AgentPlanTool.actions,
            path,
            args.previous_plan_text,
            args.previous_plan_issues
        )
    }
}
