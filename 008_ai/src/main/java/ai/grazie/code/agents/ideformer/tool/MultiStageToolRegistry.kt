/*
 * Maps stage names to per-stage tool registries and keeps a reverse index from each tool name to
 * its stage. The Builder collects stages, and create runs the builder, takes the finished map and
 * derives the index from it; only create can construct an instance.
 */
package ai.grazie.code.agents.ideformer.tool

import ai.grazie.code.agents.ideformer.core.model.tools.ToolDescriptor
import java.util.Collections

class MultiStageToolRegistry private constructor(
    private val registry: Map<String, ToolRegistry<*>>,
    private val toolToStageNameIndex: Map<String, String>,
) : StagedToolRegistry {
    /**
     * An unknown stage name raises IllegalStateException rather than returning null.
     */
    override fun findStageByName(stageName: String): ToolRegistry<*> {
        return registry[stageName] ?: error("Stage $stageName is unknown to the server")
    }

    override fun findStageByTool(toolName: String): String? {
        return toolToStageNameIndex[toolName]
    }

    companion object {
        fun create(builderAction: Builder.() -> Unit): MultiStageToolRegistry {
            val builder = Builder()
            builder.builderAction()
            val registry = builder.build()
            val reverseIndex = mutableMapOf<String, String>()
            for ((stageName, tools) in registry) {
                for (toolName in tools.registry.keys) {
                    // Tool names must be unique across stages, but Kotlin assert checks this only
                    // when JVM assertions are enabled; otherwise the stage added later takes the
                    // index entry.
                    assert(toolName !in reverseIndex) { "Tool names must be unique between stages. Tool $toolName is defined both in $stageName and ${reverseIndex[toolName]}" }
                    reverseIndex[toolName] = stageName
                }
            }
            return MultiStageToolRegistry(registry, reverseIndex)
        }
    }

    class Builder {
        private val tools = mutableMapOf<String, ToolRegistry<*>>()

        fun <Context> stage(
            name: String,
            initialContext: Context,
            toolsDescriptor: List<ToolDescriptor>,
            toolsListName: String = "__tools_list__",
            builder: ToolRegistry.Builder<Context>.() -> Unit
        ) {
            stage(name, ToolRegistry.create(initialContext, toolsDescriptor, toolsListName, builder))
        }

        fun statelessStage(
            name: String,
            toolsDescriptor: List<ToolDescriptor>,
            toolsListName: String = "__tools_list__",
            builder: ToolRegistry.Builder<Unit>.() -> Unit
        ) {
            // Same as stage, with Unit as the context, for tools that keep no state.
            stage(name, ToolRegistry.create(Unit, toolsDescriptor, toolsListName, builder))
        }

        /**
         * Reusing a name replaces the registry of the earlier stage.
         */
        fun stage(name: String, toolsForStage: ToolRegistry<*>) {
            tools[name] = toolsForStage
        }

        fun build(): Map<String, ToolRegistry<*>> {
            // A read-only view of the builder's map, in the order the stages were added.
            return Collections.unmodifiableMap(tools)
        }
    }
}
