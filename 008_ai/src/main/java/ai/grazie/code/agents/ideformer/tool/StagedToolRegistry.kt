/*
 * Looks up a tool registry by stage name, and a tool's stage by tool name.
 */
package ai.grazie.code.agents.ideformer.tool

interface StagedToolRegistry {
    fun findStageByName(stageName: String): ToolRegistry<*>

    fun findStageByTool(toolName: String): String?

    companion object {
        val STAGE_PARAM = "label"
        val DEFAULT_STAGE = "default"
    }
}
