/*
 * Holds the worked examples that QueryAgent renders, one markdown block each, into the EXAMPLE
 * TRAJECTORIES section of its system prompt. Each AgentTrajectory pairs a Query/Context input,
 * shaped like the prompt's USER INPUTS, with an ordered list of tool steps, a conclusion and a
 * result. Each step names a tool from the prompt's AVAILABLE TOOLS list, gives the instruction
 * text it would receive, and records why it runs and what it found. The strings are fixed prompt
 * text: nothing here reads, resolves or runs them, and their paths are only shown to the model.
 */
package ai.grazie.code.agents.micro.query

import ai.grazie.code.prompt.agents.AgentTrajectory

/**
 * A singleton: examples is built once, when the object is first accessed, and the same read-only
 * list is then used by every QueryAgent instance. The order of the list is the order in which the
 * trajectories appear in the prompt. Each step's tool string has to match a name the prompt lists,
 * or the examples would show the model tools it was never told about.
 */
object QueryAgentExamples {

    /**
     * Three trajectories in order. The first is a four-step usage trace (agent-find,
     * agent-analyze, agent-find, read-file). The second is a five-step error-handling survey
     * (list-folder, agent-find, agent-analyze, read-file, agent-find). The third is a one-step
     * summarize-file case. Every string uses trimIndent, which drops the blank first and last
     * lines and strips the smallest common indent of the rest. For the first query both content
     * lines are indented 16 spaces, so it yields "Query: Find all usages..." and "Context: Inspect
     * usage patterns..." with no leading spaces, whatever the indent of the closing quotes.
     * Instructions keep one shape: a query line plus either a context or a path line.
     */
    val examples = listOf(

        AgentTrajectory(
            query = """
                Query: Find all usages of the UserService class and explain its role in the authentication flow
                Context: Inspect usage patterns across the authentication modules.
        """.trimIndent(),
            steps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "agent-find",
                    instruction = """
                        query: UserService
                        context: Find class definition
                        """.trimIndent(),
                    purpose = "Locate the UserService class definition as the starting point for analysis.",
                    facts = "UserService class found at auth/services/UserService.kt."
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-analyze",
                    instruction = """
                        query: Explain UserService functionality
                        path: auth/services/UserService.kt
                        """.trimIndent(),
                    purpose = "Analyze the responsibilities and core methods of the UserService class.",
                    facts = "Identified key authentication methods and its integration points with other services."
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-find",
                    instruction = """
                        query: UserService usage
                        context: Find import statements and instantiations across the codebase
                        """.trimIndent(),
                    purpose = "Identify where the UserService is used in various parts of the application.",
                    facts = "Multiple instances found in controllers and service layers, confirming widespread usage."
                ),
                AgentTrajectory.ToolStep(
                    tool = "read-file",
                    instruction = """
                        query: Analyze authentication flow integration
                        path: auth/controllers/AuthController.kt
                        """.trimIndent(),
                    purpose = "Review the integration of UserService within authentication flow implementations.",
                    facts = "Observed authentication endpoints that leverage UserService for session management."
                )
            ),
            conclusion = "This trajectory demonstrates a systematic investigation: start by locating the UserService definition, analyze its functionality, trace its usages, and finally verify its integration within the authentication flow.",
            result = "Clear understanding of the role and impact of UserService in the authentication process."
        ),

        AgentTrajectory(
            query = """
                Query: Explain the error handling pattern used in the repository layer
                Context: Evaluate repository structures and error propagation.
        """.trimIndent(),
            steps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "list-folder",
                    instruction = """
                        query: List repositories
                        path: ./src/main/kotlin/repository
                        """.trimIndent(),
                    purpose = "Obtain an overview of repository classes to narrow down the investigation.",
                    facts = "Multiple repository implementations identified."
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-find",
                    instruction = """
                        query: Identify common repository patterns
                        context: Search for base repository classes or shared implementations
                        """.trimIndent(),
                    purpose = "Find common patterns and foundational classes that govern repository behavior.",
                    facts = "Located BaseRepository and similar patterns across the repository layer."
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-analyze",
                    instruction = """
                        query: Analyze error handling implementation
                        path: ./src/main/kotlin/repository/BaseRepository.kt
                        """.trimIndent(),
                    purpose = "Examine the core error handling mechanisms within the base repository.",
                    facts = "Key error handling strategies and exceptions were documented."
                ),
                AgentTrajectory.ToolStep(
                    tool = "read-file",
                    instruction = """
                        query: Review custom exception types
                        path: ./src/main/kotlin/exception/RepositoryException.kt
                        """.trimIndent(),
                    purpose = "Inspect custom exception hierarchies used in repository error handling.",
                    facts = "Repository-specific exception types and their relationships were identified."
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-find",
                    instruction = """
                        query: Locate error handling catch blocks
                        context: Search for RepositoryException usage in try-catch blocks
                        """.trimIndent(),
                    purpose = "Determine where and how repository exceptions are handled across the codebase.",
                    facts = "Found multiple instances where RepositoryException is caught and processed."
                )
            ),
            conclusion = "This trajectory performs a thorough analysis of error handling: listing repository sources, finding common patterns, inspecting the base repository's error management, and examining the custom exception hierarchies and catch blocks.",
            result = "A comprehensive map of error handling patterns in the repository layer was established."
        ),

        AgentTrajectory(
            query = """
                Query: Summarize the contents of the project README file
                Context: Quickly understand the project's overview and key sections.
        """.trimIndent(),
            steps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "summarize-file",
                    instruction = """
                        query: Summarize file contents
                        path: README.md
                        """.trimIndent(),
                    purpose = "Retrieve a high-level summary of the README file to understand project structure, objectives, and key sections.",
                    facts = "Extracted summary highlighting project overview, installation instructions, usage, and licensing details."
                )
            ),
            conclusion = "This trajectory demonstrates the usage of the 'summarize-file' tool to quickly generate a concise summary of a key project document, providing immediate insights into the project's main components.",
            result = "The summarized content of the README file offers a clear, concise view of the project's purpose and layout."
        )

    )

}
