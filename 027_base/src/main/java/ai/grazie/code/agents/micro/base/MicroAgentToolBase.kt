/*
 * Common base for micro agent tools. It is a SimpleTool over the given Args type that also exposes
 * the shared code-context parameter descriptor.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.prompt.agents.AgentParameters

/**
 * Base implementation of micro agent tools
 */
abstract class MicroAgentToolBase<Args : Tool.Args>() : SimpleTool<Args>() {

    /**
     * Taken from AgentParameters, so every subclass exposes the same descriptor.
     */
    val context: ToolParameterDescriptor<String> = AgentParameters.CODE_CONTEXT_PARAMETER
}
