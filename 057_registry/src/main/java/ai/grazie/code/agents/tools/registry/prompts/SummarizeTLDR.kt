/*
 * Defines a fixed prompt text that asks for a short summary of the progress made so far.
 */
package ai.grazie.code.agents.tools.registry.prompts

/**
 * trimIndent removes the indentation shared by the lines of the raw string.
 */
public val SUMMARIZE_IN_TLDR: String = """
    Write a brief but comprehensive TLDR of what has been achieved so far until now.
    This TLDR must represent all important actions and checkpoints and should omit irrelevant or technical information.
    """.trimIndent()
