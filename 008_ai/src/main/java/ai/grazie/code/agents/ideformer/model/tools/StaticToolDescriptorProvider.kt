package ai.grazie.code.agents.ideformer.model.tools

import com.jetbrains.ideformer.model.tools.ToolDescriptor

/**
 * A basic implementation of `ToolDescriptorProvider` used for defining empty descriptors lists or in-code defined descriptors.
 *
 * @property tools The list of tools to use.
 */
class StaticToolDescriptorProvider(
    private val tools: List<ToolDescriptor>
) : ToolDescriptorProvider {

    /**
     * Returns the very list given to the constructor on every access.
     */
    override val toolDescriptors: List<ToolDescriptor>
        get() = tools
}
