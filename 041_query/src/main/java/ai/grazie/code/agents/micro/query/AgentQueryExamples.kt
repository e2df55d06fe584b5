/*
 * Holds two fixed sample trajectories for an agent. Each one pairs a user question with an ordered
 * list of tool steps and a closing conclusion. Each step names a tool and gives its instruction as
 * a JSON object string. It also records why the step was taken and what it yielded. The
 * trajectories only describe runs: no tool is called here, and the text in them is plain data.
 */
package ai.grazie.code.agents.micro.query

import ai.grazie.code.prompt.agents.AgentTrajectory

/**
 * Because this is an object, the list is built once, on first access to AgentQueryExamples, and
 * every reader shares it. listOf yields a read-only List, and nothing here changes it after
 * creation.
 */
object AgentQueryExamples {
    /**
     * Steps are listed in the order they were taken, moving from locating code to reading or
     * explaining it. The first example has four steps: agent-find, agent-explain, agent-find,
     * read-file. The second has five: list-folder, agent-find, agent-explain, read-file,
     * agent-find. Instruction strings are raw triple-quoted literals, so their JSON quotes need no
     * escaping. Each carries a query key plus either a path key or a context key. The tool names
     * and keys must stay as written for the examples to match those tools.
     */
    val examples = listOf(
        // Example 1: UserService usage analysis
        AgentTrajectory(
            query = "Find all usages of the UserService class and explain its role in the authentication flow",
            steps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "agent-find",
                    instruction = """{"query": "UserService", "context": "Find class definition"}""",
                    purpose = "Locate the UserService class definition",
                    facts = "Found UserService class in auth/services/UserService.kt"
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-explain",
                    instruction = """{"query": "UserService functionality", "path": "auth/services/UserService.kt"}""",
                    purpose = "Understand the core functionality and responsibilities",
                    facts = "Identified main authentication methods and dependencies"
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-find",
                    instruction = """{"query": "UserService usage", "context": "Find imports and instantiations"}""",
                    purpose = "Find where UserService is used across the codebase",
                    facts = "Located service usages in controllers and other services"
                ),
                AgentTrajectory.ToolStep(
                    tool = "read-file",
                    instruction = """{"query": "auth flow implementation", "path": "auth/controllers/AuthController.kt"}""",
                    purpose = "Examine how UserService integrates with authentication flow",
                    facts = "Found authentication endpoint implementations using UserService"
                )
            ),
            conclusion = "Demonstrates systematic investigation: first locating the class, understanding its purpose, finding usages, and analyzing integration points"
        ),

        // Example 2: Error handling pattern analysis
        AgentTrajectory(
            query = "Explain the error handling pattern used in the repository layer",
            steps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "list-folder",
                    instruction = """{"query": "list repositories", "path": "./src/main/kotlin/repository"}""",
                    purpose = "Identify repository classes to analyze",
                    facts = "Found multiple repository implementations"
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-find",
                    instruction = """{"query": "Repository patterns", "context": "Find base and common implementations"}""",
                    purpose = "Find base repository classes or common patterns",
                    facts = "Located BaseRepository and common implementations"
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-explain",
                    instruction = """{"query": "error handling implementation", "path": "./src/main/kotlin/repository/BaseRepository.kt"}""",
                    purpose = "Analyze base error handling implementation",
                    facts = "Identified core error handling patterns and exceptions"
                ),
                AgentTrajectory.ToolStep(
                    tool = "read-file",
                    instruction = """{"query": "exception types", "path": "./src/main/kotlin/exception/RepositoryException.kt"}""",
                    purpose = "Understand custom exception types",
                    facts = "Found repository-specific exception hierarchy"
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-find",
                    instruction = """{"query": "RepositoryException handling", "context": "Find catch blocks"}""",
                    purpose = "Find exception handling examples",
                    facts = "Located concrete implementations of error handling"
                )
            ),
            conclusion = "Shows comprehensive pattern analysis: exploring structure, finding common patterns, analyzing base implementations, and examining specific cases"
        )
    )
}
