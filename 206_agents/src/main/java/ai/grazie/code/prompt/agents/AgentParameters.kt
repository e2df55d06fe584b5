/*
 * Declares one shared tool parameter, a string named "context", whose text is built from
 * codeContextTextBuilder and created once on first use of the object.
 */
package ai.grazie.code.prompt.agents

import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.jetbrains.code.prompt.text.text

object AgentParameters {
    val CODE_CONTEXT_PARAMETER = ToolParameterDescriptor(
        "context",
        text {
            +codeContextTextBuilder
        },
        ToolParameterType.String
    )
}
