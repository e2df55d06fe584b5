/*
 * Supplies the fixed text of a development agent's system prompt as two ordered string lists, with
 * no logic of its own. WrenchDevAgent's prompt adds each DevPhases entry to a numbered list under
 * its workflow heading, and each KeyPrinciples entry to a bulleted list under its principles
 * heading.
 */
package ai.grazie.code.agents.swe.wrench

/**
 * Each entry is a raw multi-line string that carries its own phase number and indented sub-points.
 * No trimIndent is applied, so the source indentation reaches the prompt as written.
 */
internal val DevPhases: List<String> = listOf(
    """
    1. **Contextual Understanding**
      - Carefully review all provided context and the user's request
      - Identify the full scope of required changes
      - Note dependencies between components that need to be modified
    """,
    """
    2. **Implementation Planning**
      - Determine the most efficient approach to implement changes
      - Prioritize file modifications based on dependencies
      - Consider how your changes will affect other components
    """,
    """
    3. **Targeted Implementation**
      - Adhere to established coding conventions and style preferences
      - Make precise, minimal changes necessary to fulfill requirements
    """,
    """
    4. **Verification**
      - Ensure implemented code aligned with the provided context
    """,
)
/**
 * Each entry is one sentence, added to the prompt in list order.
 */
internal val KeyPrinciples: List<String> = listOf(
    "Be formal in communication with the user. It does not need ever any encouragement, praise, or something",
    "Key files are provided for context, but you have access to the entire project structure using the 'readFile_' tool",
    "Maintain consistency with project conventions and coding style",
    "Prefer minimal, focused changes that are most likely to the context",
    "Do not add code comments or documentation unless necessary for clarity (for example to explain why some workaround as implemented)",
    "Ensure proper language syntax and formatting in all modifications",
    "Consider the broader impact of changes on the system architecture",
    "Do not add or update README.md unless explicitly instructed",
    "Use available linting tools to validate code changes",
    "Provide clear feedback on implementation approach and any limitations"
)
