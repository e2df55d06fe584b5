package ai.grazie.code.agents.micro.query

import ai.grazie.code.prompt.agents.AgentTrajectory

/**
 * Sample trajectories showing the agent an ordered tool-by-tool investigation for a user request.
 * Every value is a literal, so nothing here is checked against real files or registered tools.
 */
object AgentQueryExamples {
    /**
     * Step order inside each trajectory is the point of the sample: locate, then explain, then
     * widen or read. Reordering steps changes what the `reason` text describes. Each `args` is a
     * raw-string JSON literal, so inner quotes need no escaping, but nothing here parses it. It
     * must be kept valid JSON by hand. Tool names are plain strings, so renaming a tool elsewhere
     * does not update them here.
     */
    val examples = listOf(
        // Example 1: UserService usage analysis
        AgentTrajectory(
            userPrompt = "Find all usages of the UserService class and explain its role in the authentication flow",
            toolSteps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "agent-find",
                    args = """{"query": "UserService", "context": "Find class definition"}""",
                    thought = "Locate the UserService class definition",
                    result = "Found UserService class in auth/services/UserService.kt"
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-explain",
                    args = """{"query": "UserService functionality", "path": "auth/services/UserService.kt"}""",
                    thought = "Understand the core functionality and responsibilities",
                    result = "Identified main authentication methods and dependencies"
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-find",
                    args = """{"query": "UserService usage", "context": "Find imports and instantiations"}""",
                    thought = "Find where UserService is used across the codebase",
                    result = "Located service usages in controllers and other services"
                ),
                AgentTrajectory.ToolStep(
                    tool = "read-file",
                    args = """{"query": "auth flow implementation", "path": "auth/controllers/AuthController.kt"}""",
                    thought = "Examine how UserService integrates with authentication flow",
                    result = "Found authentication endpoint implementations using UserService"
                )
            ),
            reason = "Demonstrates systematic investigation: first locating the class, understanding its purpose, finding usages, and analyzing integration points"
        ),

        // Example 2: Error handling pattern analysis
        AgentTrajectory(
            userPrompt = "Explain the error handling pattern used in the repository layer",
            toolSteps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "list-folder",
                    args = """{"query": "list repositories", "path": "./src/main/kotlin/repository"}""",
                    thought = "Identify repository classes to analyze",
                    result = "Found multiple repository implementations"
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-find",
                    args = """{"query": "Repository patterns", "context": "Find base and common implementations"}""",
                    thought = "Find base repository classes or common patterns",
                    result = "Located BaseRepository and common implementations"
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-explain",
                    args = """{"query": "error handling implementation", "path": "./src/main/kotlin/repository/BaseRepository.kt"}""",
                    thought = "Analyze base error handling implementation",
                    result = "Identified core error handling patterns and exceptions"
                ),
                AgentTrajectory.ToolStep(
                    tool = "read-file",
                    args = """{"query": "exception types", "path": "./src/main/kotlin/exception/RepositoryException.kt"}""",
                    thought = "Understand custom exception types",
                    result = "Found repository-specific exception hierarchy"
                ),
                AgentTrajectory.ToolStep(
                    tool = "agent-find",
                    args = """{"query": "RepositoryException handling", "context": "Find catch blocks"}""",
                    thought = "Find exception handling examples",
                    result = "Located concrete implementations of error handling"
                )
            ),
            reason = "Shows comprehensive pattern analysis: exploring structure, finding common patterns, analyzing base implementations, and examining specific cases"
        )
    )
}
