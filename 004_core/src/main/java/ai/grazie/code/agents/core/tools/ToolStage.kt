/*
 * Holds the tools one stage offers and looks them up by name; the builder collects tools in the
 * order added and builds them into a stage.
 */
package ai.grazie.code.agents.core.tools

/** The tools that one stage of an agent offers to the LLM. */
public class ToolStage(public val name: String, public val tools: List<Tool<*, *>>) {
    public val descriptors: List<ToolDescriptor> get() = tools.map { it.descriptor }

    /**
     * Returns the first match, so with duplicate names the tool added earlier wins.
     */
    public fun getToolOrNull(name: String): Tool<*, *>? = tools.firstOrNull { it.name == name }

    public class Builder internal constructor(private val name: String) {
        private val tools = mutableListOf<Tool<*, *>>()

        public fun tool(tool: Tool<*, *>) {
            tools += tool
        }

        /**
         * Copies the list, so later calls to tool on this builder leave a built stage unchanged.
         */
        public fun build(): ToolStage = ToolStage(name, tools.toList())
    }

    public companion object {
        public const val DEFAULT_STAGE_NAME: String = "default"
    }
}
