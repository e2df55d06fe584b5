package ai.grazie.code.agents.ideformer.model.tools

import com.jetbrains.ideformer.model.tools.ToolDescriptor
import ai.grazie.code.agents.ideformer.registry.GlobalAgentToolsRegistry

/**
 * A `ToolDescriptorProvider` based on `GlobalAgentToolsRegistry.Tools`.
 *
 * @property registryTools The `GlobalAgentToolsRegistry.Tools` instance to which one of the `GlobalAgentToolsRegistry.toolsX` properties should be passed.
 */
class GlobalRegistryToolDescriptorProvider(
    private val registryTools: GlobalAgentToolsRegistry.Tools
) : ToolDescriptorProvider {

    /**
     * Reads registryTools.tools on every access, so callers see the registry's current list rather
     * than a copy taken at construction.
     */
    override val toolDescriptors: List<ToolDescriptor>
        get() = registryTools.tools
}
