/*
 * Holds three fixed sample agent trajectories as plain data. Each one pairs a user query with an
 * ordered list of tool steps and a closing hint. Every step names a tool, gives its parameters as
 * "key: value" text, and records why it was called and what it returned. In each trajectory,
 * folders or files are inspected with list-folder or read-file before the first execute-command
 * call, and two of the three end with an extra step that checks the result. Multi-line parameters
 * are raw strings passed through trimIndent, which strips the shared leading indentation while
 * keeping the relative nesting of the option lists.
 */
package ai.grazie.code.agents.micro.exec

import ai.grazie.code.prompt.agents.AgentTrajectory

/**
 * Kotlin creates this object on first access, so the list is built once and shared by every
 * reader. The entries are written inside arrayOf and then converted with toList, which gives a
 * read-only List in the order written here: tests, then documentation, then deployment. No code in
 * this object changes the list after it is built, so anyone reading it in sequence sees the same
 * three trajectories in the same order.
 */
object AgentExecExamples {
    /**
     * The annotation only silences the IDE spell checker for this property. Its strings contain
     * command names and flags such as gradlew, npx and html2, which are not dictionary words. It
     * has no effect on the values themselves.
     */
    @Suppress("SpellCheckingInspection")
    val examples: List<AgentTrajectory> = arrayOf<AgentTrajectory>(
        AgentTrajectory(
            query = "Build and run tests for the authentication module",
            steps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "list-folder", params = "path: ./auth",
                    reason = "Need to verify the authentication module location and structure",
                    output = "Found authentication module with its test directory"
                ),
                AgentTrajectory.ToolStep(
                    tool = "read-file", params = "path: ./build.gradle.kts",
                    reason = "Need to determine correct build commands and test configurations",
                    output = "Identified Gradle as build system with test configuration for auth module"
                ),
                AgentTrajectory.ToolStep(
                    tool = "execute-command",
                    params = "command: ./gradlew :auth:test --console=plain --no-daemon",
                    reason = "Running tests with plain console output for better readability",
                    output = "Test execution completed with results summary"
                )
            ),
            hint = "Demonstrates proper command preparation by first understanding project structure, " +
                "checking build configuration, and executing with appropriate flags for clean output"
        ),
        AgentTrajectory(
            query = "Generate API documentation for the REST endpoints",
            steps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "list-folder", params = "path: ./docs",
                    reason = "Check existing documentation structure and formats",
                    output = "Found OpenAPI specification files and documentation templates"
                ),
                AgentTrajectory.ToolStep(
                    tool = "read-file", params = "path: ./docs/openapi-config.yaml",
                    reason = "Need to understand documentation generation configuration",
                    output = "Found OpenAPI configuration with output settings"
                ),
                AgentTrajectory.ToolStep(
                    tool = "execute-command",
                    params = """
                        command: npx @openapitools/openapi-generator-cli generate -i ./docs/openapi.yaml -g html2 -o ./docs/generated --console=plain
                        options:
                          - quiet: true
                          - fail-on-error: true
                    """.trimIndent(),
                    reason = "Generating HTML documentation with clean output format",
                    output = "Documentation generated successfully in specified directory"
                ),
                AgentTrajectory.ToolStep(
                    tool = "list-folder", params = "path: ./docs/generated",
                    reason = "Verify documentation generation results",
                    output = "Confirmed presence of generated HTML documentation files"
                )
            ),
            hint = "Shows systematic approach: checking existing setup, reading configuration, " +
                "executing with appropriate flags, and verifying results"
        ),
        AgentTrajectory(
            query = "Deploy application to staging environment",
            steps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "read-file", params = "path: ./deploy/staging.env",
                    reason = "Need to verify staging environment configuration",
                    output = "Found staging environment variables and deployment settings"
                ),
                AgentTrajectory.ToolStep(
                    tool = "execute-command",
                    params = """
                        command: docker-compose --env-file ./deploy/staging.env up -d --no-color
                        options:
                          - timeout: 300
                          - no-ansi: true
                    """.trimIndent(),
                    reason = "Deploying with environment config and clean output",
                    output = "Services started in detached mode"
                ),
                AgentTrajectory.ToolStep(
                    tool = "execute-command",
                    params = "command: docker-compose ps --no-color --quite=true",
                    reason = "Verify deployment status",
                    output = "Confirmed all services are running"
                )
            ),
            hint = "Illustrates proper deployment workflow: environment verification, deployment with appropriate flags, " +
                "and status verification"
        )
    ).toList()
}
