/*
 * Defines a fixed prompt asking for a short summary of the progress made so far.
 */
package ai.grazie.code.agents.tools.registry.prompts.generic

/**
 * trimIndent removes the common leading indentation, so both prompt lines start at column zero.
 */
val PromptSummarizeInTLDR = """
    Write a brief but comprehensive TLDR of what has been achieved so far until now.
    This TLDR must represent all important actions and checkpoints and should omit irrelevant or technical information.
""".trimIndent()
