/*
 * Adapts the registry's tool set to ToolDescriptorProvider, reading registryTools.tools again on
 * every access rather than caching it.
 */
package ai.grazie.code.agents.ideformer.core.model.tools

import ai.grazie.code.agents.ideformer.registry.GlobalAgentToolsRegistry

class GlobalRegistryToolDescriptorProvider(
    private val registryTools: GlobalAgentToolsRegistry.Tools,
) : ToolDescriptorProvider {
    override val toolDescriptors: List<ToolDescriptor>
        get() = registryTools.tools
}
