@file:JvmName("ToolAdviceKt")

package ai.grazie.code.prompt.utils

import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * Adds a tool advice section to the prompt.
 *
 * @param advice The tool advice to add
 */
fun TextContentBuilder.addToolAdvice(advice: ToolAdvice) {
    +"Tool: ${advice.toolName}"
    +"Description: ${advice.description}"
    +"Usage: ${advice.usage}"
    
    // The heading is written only for a non-empty list, so no bare heading appears.
    if (advice.bestPractices.isNotEmpty()) {
        +"Best practices:"
        advice.bestPractices.forEach { practice ->
            +"- $practice"
        }
    }
    
    +""
}

/**
 * Adds multiple tool advices to the prompt.
 *
 * @param advices The tool advices to add
 */
fun TextContentBuilder.addToolAdvices(vararg advices: ToolAdvice) {
    +"Available tools and their usage:"
    +""
    // Each advice ends with its own blank line, which keeps the sections apart.
    advices.forEach { advice ->
        addToolAdvice(advice)
    }
}
