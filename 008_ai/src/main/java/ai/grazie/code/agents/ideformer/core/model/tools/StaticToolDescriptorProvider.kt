/*
 * A provider that returns the same list it was given at construction on every access.
 */
package ai.grazie.code.agents.ideformer.core.model.tools

class StaticToolDescriptorProvider(private val tools: List<ToolDescriptor>) : ToolDescriptorProvider {
    override val toolDescriptors: List<ToolDescriptor>
        get() = tools
}
