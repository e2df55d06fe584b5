/*
 * Maps tool names to implementations that share one context, built through a builder that checks
 * the registered names exactly match a list of tool descriptors. create runs the caller's builder
 * block and then build, which verifies the names and adds a listing tool under toolsListName that
 * returns the descriptors as JSON. The builder's map then becomes the registry. Lookup by name
 * either returns the tool or throws, and executeTool passes the registry's context to the tool.
 * The single-stage helpers put one builder block into a MultiStageToolRegistry under
 * StagedToolRegistry.DEFAULT_STAGE.
 */
package ai.grazie.code.agents.ideformer.tool

import ai.grazie.code.agents.ideformer.core.model.tools.ToolDescriptor
import ai.grazie.code.agents.ideformer.core.model.tools.serialization.serializeToJsonString
import ai.grazie.code.agents.ideformer.exception.ToolNotRegisteredException
import ai.grazie.code.agents.ideformer.model.tools.ToolDescriptorProvider
import kotlinx.serialization.json.JsonObject

class ToolRegistry<Context>(val context: Context, internal val registry: Map<String, Tool<Context>>) {


    companion object {
        /**
         * With no descriptors and no tools both checks pass, so the registry holds only the
         * listing tool, named "__tools_list__", which returns the empty descriptor list as JSON.
         */
        fun <Context> empty(initialContext: Context): ToolRegistry<Context> {
            return create(initialContext, emptyList()){
                //Do nothing
            }
        }

        fun <Context> create(initialContext: Context,
                             toolsDescriptor: List<ToolDescriptor>,
                             toolsListName: String = "__tools_list__",
                             builderAction: Builder<Context>.() -> Unit): ToolRegistry<Context> {
            val builder = Builder<Context>(toolsDescriptor, toolsListName)
            builderAction.invoke(builder)
            // build returns the same builder, so its tools map already includes the listing tool
            // when it is handed to the registry.
            val builder2 = builder.build()
            return ToolRegistry(initialContext, builder2.tools)
        }
    }

    fun getTool(name: String): Tool<Context> {
        return this.registry.get(name) ?: throw ToolNotRegisteredException(name)
    }

    suspend fun executeTool(name: String, args: JsonObject): String {
        // Every call gets the one context given at construction, so any state shared between tools
        // lives in that object.
        return this.getTool(name).execute(this.context, args)
    }

    class Builder<Context>(val toolsDescriptor: List<ToolDescriptor>, val toolsListName: String = "__tools_list__") {
        internal val tools: MutableMap<String, Tool<Context>> = mutableMapOf()

        fun tool(provider: () -> Pair<String, Tool<Context>>) {
            val (name, tool) = provider.invoke()
            tool(name, tool)
        }

        fun tool(name: String, tool: Tool<Context>) {
            // put replaces an earlier tool of the same name, so the last registration wins.
            tools.put(name, tool)
        }

        fun tool(name: String, tool: StatelessTool) {
            // Wraps the stateless tool so that it fits the map's type, ignoring the context it is
            // given.
            tools.put(name, object : Tool<Context> {
                override suspend fun execute(context: Context, args: JsonObject): String {
                    return tool.execute(args)
                }
            })
        }


        /**
         * Example: descriptors {a, b} and tools {a, c} fail the first check, naming b as missing;
         * c would only be reported once nothing is missing. check throws IllegalStateException.
         */
        private fun verifyTools() {
            val describedTools = toolsDescriptor.map { it.name }.toSet()
            val implementedTools = tools.keys.toSet()

            val missingTools = describedTools - implementedTools
            check(missingTools.isEmpty()) {
                "Expected tools : ${describedTools.joinToString()} to be implemented. Missing tools: ${
                    missingTools.joinToString()
                }"
            }

            val unexpectedTools = implementedTools - describedTools
            check(unexpectedTools.isEmpty()) {
                "Expected only the following tools : ${describedTools.joinToString()} to be implemented. Unexpected tools: ${
                    unexpectedTools.joinToString()
                }"
            }
        }

        fun build(): Builder<Context> {
            verifyTools()

            //Automatically register a tool for listing all available tools
            tool(toolsListName, object : Tool<Context> {
                override suspend fun execute(context: Context, args: JsonObject): String {
                    return toolsDescriptor.serializeToJsonString()
                }
            })
            return this
        }
    }


}


fun multiStageToolRegistry(builderAction: MultiStageToolRegistry.Builder.() -> Unit): MultiStageToolRegistry {
    return MultiStageToolRegistry.create(builderAction)
}


fun <Context> singleStageToolRegistry(definedToolsProvider: ToolDescriptorProvider,
                                      initialContext: Context,
                                      toolsListName: String = "__tools_list__",
                                      builderAction: ToolRegistry.Builder<Context>.() -> Unit): MultiStageToolRegistry {
    return multiStageToolRegistry {
        stage(StagedToolRegistry.DEFAULT_STAGE, initialContext, definedToolsProvider.toolDescriptors, toolsListName, builderAction)
    }
}

fun singleStageStatelessToolRegistry(definedToolsProvider: ToolDescriptorProvider,
                                     toolsListName: String = "__tools_list__",
                                     builderAction: ToolRegistry.Builder<Unit>.() -> Unit): MultiStageToolRegistry {
    return multiStageToolRegistry {
        // Unit serves as the context, since stateless tools never read it.
        stage(StagedToolRegistry.DEFAULT_STAGE, Unit, definedToolsProvider.toolDescriptors, toolsListName, builderAction)
    }
}

/**
 * Only available on Unit-context builders and delegates to the StatelessTool overload.
 */
fun ToolRegistry.Builder<Unit>.statelessTool(name: String, tool: StatelessTool) {
    tool(name, tool)
}
