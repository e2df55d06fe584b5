package ai.grazie.code.agents.core.tools

/** The tools of an agent, grouped by the stage of the strategy that offers them. */
public class ToolRegistry private constructor(public val stages: List<ToolStage>) {
    /** The descriptors offered in each stage, by stage name. */
    public val stagesToolDescriptors: Map<String, List<ToolDescriptor>>
        get() = stages.associate { it.name to it.descriptors }

    /** The first stage that holds the tool [toolName], or null. */
    public fun getStageByToolOrNull(toolName: String): ToolStage? = stages.firstOrNull { it.getToolOrNull(toolName) != null }

    public class Builder internal constructor() {
        private val stages = mutableListOf<ToolStage>()

        public fun stage(name: String = ToolStage.DEFAULT_STAGE_NAME, init: ToolStage.Builder.() -> Unit) {
            stages += ToolStage.Builder(name).apply(init).build()
        }

        public fun build(): ToolRegistry = ToolRegistry(stages.toList())
    }

    public companion object {
        public val EMPTY: ToolRegistry = ToolRegistry(emptyList())

        public operator fun invoke(init: Builder.() -> Unit): ToolRegistry = Builder().apply(init).build()
    }
}
