package ai.grazie.code.agents.ideformer.model.tools

import com.jetbrains.ideformer.model.tools.ToolDescriptor
import ai.grazie.code.agents.ideformer.registry.GlobalAgentToolsRegistry

/**
 * A representation of a provider class used for defining the list of available tool descriptors.
 */
sealed interface ToolDescriptorProvider {

    /**
     * Since the interface is sealed, these factory functions are how code elsewhere obtains a
     * provider. Implementations can only be declared in this module and package.
     */
    companion object {

        /**
         * Can be used for defining tools in-code.
         * Using the `ToolDescriptor` objects in-code is OK for experiments or building MVPs, but for **production** purposes we recommend
         * using **global tools registry** to define tools' descriptors. Please, contribute to `GlobalAgentToolsRegistry.Tools`.
         */
        @Deprecated(
            message = "Defining tool descriptors in code is good for fast experiments, but for production purposes this method is not recommended. Please, contribute to `GlobalAgentToolsRegistry.Tools` " +
                    "here: https://git.example/agents/tools-registry and then feel free to use `fromRegistry` method.",
            level = DeprecationLevel.WARNING
        )
        /**
         * Wraps the given list as is, so later changes to a mutable list passed here show through
         * toolDescriptors. An empty list yields a provider with no tools.
         */
        fun static(tools: List<ToolDescriptor>): ToolDescriptorProvider = StaticToolDescriptorProvider(tools)

        /**
         * Can be used for defining tools in-code.
         * Using the `ToolDescriptor` objects in-code is OK for experiments or building MVPs, but for **production** purposes we recommend
         * using **global tools registry** to define tools' descriptors. Please, contribute to `GlobalAgentToolsRegistry.Tools`.
         */
        @Deprecated(
            message = "Defining tool descriptors in code is good for fast experiments, but for production purposes this method is not recommended. Please, contribute to `GlobalAgentToolsRegistry.Tools` " +
                    "here: https://git.example/agents/tools-registryand then feel free to use `fromRegistry` method.",
            level = DeprecationLevel.WARNING
        )
        /**
         * toList copies the varargs into a new list, which is then passed to the list overload.
         * Both overloads therefore share one implementation and the same warning. Calling this
         * with no arguments gives an empty provider.
         */
        fun static(vararg tools: ToolDescriptor): ToolDescriptorProvider = static(tools.toList())

        /**
         * Creates a `ToolDescriptorProvider` for `GlobalAgentToolsRegistry.Tools`.
         * Select one of the `GlobalAgentToolsRegistry.toolsX` properties and pass it here to use the `ToolDescriptor` entities from it. Feel free to add more according to your needs.
         */
        fun fromRegistry(
            registryTools: GlobalAgentToolsRegistry.Tools
        ): ToolDescriptorProvider = GlobalRegistryToolDescriptorProvider(registryTools)
    }

    /**
     * Returns a list with tool descriptors.
     */
    val toolDescriptors: List<ToolDescriptor>
}
