/*
 * Declares the sealed provider of tool descriptors and the factory functions that build its
 * implementations. fromRegistry wraps a registry tool set, while both static overloads wrap a
 * fixed list and carry a deprecation warning. Because the interface is sealed, it can only be
 * implemented within its own module and package, as the registry-backed and static providers are.
 */
package ai.grazie.code.agents.ideformer.core.model.tools

import ai.grazie.code.agents.ideformer.registry.GlobalAgentToolsRegistry
import kotlin.DeprecationLevel

sealed interface ToolDescriptorProvider {

    companion object {
        @Deprecated(
            "Defining tool descriptors in code is good for fast experiments, but for production purposes this " +
                    "method is not recommended. Please, contribute to `GlobalAgentToolsRegistry.Tools` here: " +
                    "https://repo.example/agents/tools-registry " +
                    "and then feel free to use `fromRegistry` method.",
            level = DeprecationLevel.WARNING,
        )
        fun static(tools: List<ToolDescriptor>): ToolDescriptorProvider {
            return StaticToolDescriptorProvider(tools)
        }

        @Deprecated(
            "Defining tool descriptors in code is good for fast experiments, but for production purposes this " +
                    "method is not recommended. Please, contribute to `GlobalAgentToolsRegistry.Tools` here: " +
                    "https://repo.example/agents/tools-registry" +
                    "and then feel free to use `fromRegistry` method.",
            level = DeprecationLevel.WARNING,
        )
        /**
         * The vararg overload copies its arguments into a list and delegates, so both overloads
         * produce the same kind of provider.
         */
        fun static(vararg tools: ToolDescriptor): ToolDescriptorProvider {
            return static(tools.toList())
        }

        fun fromRegistry(registryTools: GlobalAgentToolsRegistry.Tools): ToolDescriptorProvider {
            return GlobalRegistryToolDescriptorProvider(registryTools)
        }
    }

    val toolDescriptors: List<ToolDescriptor>

}
