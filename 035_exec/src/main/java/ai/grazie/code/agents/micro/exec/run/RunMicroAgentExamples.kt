/*
 * Provides three fixed sample trajectories for an agent that runs a user-given command. Each pairs
 * a "Command: ... Query: ..." request with ordered tool steps, a conclusion and a final result.
 * The first swaps an ambiguous Gradle task for compileKotlin and reruns it, the second runs the
 * given script unchanged, and the third falls back from make to CMake after finding a
 * CMakeLists.txt. Together they show a command being run as given, then corrected when its output
 * reports a problem.
 */
package ai.grazie.code.agents.micro.exec.run

import ai.grazie.code.prompt.agents.AgentTrajectory

/**
 * As a Kotlin object it is a single instance, so the list below is built once, when the object is
 * first accessed, and every caller shares it.
 */
object RunMicroAgentExamples {
    /**
     * Steps are listed in the order they run, and each step's facts record what that run reported;
     * in the multi-step examples the following step reacts to that report. Every execute-command
     * instruction is a text block of query, command and path lines. It goes through trimIndent so
     * the shared leading indentation is removed. The search-structure step instead takes a single
     * pattern line holding a glob. Purpose prefixes such as EXECUTION, REVIEW and SEARCH label
     * each step's role in the trajectory.
     */
    val examples: List<AgentTrajectory> = listOf(
        AgentTrajectory(
            query = "Command: ./gradlew compile Query: Try compile the project",
            steps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "execute-command",
                    instruction = """
                        query: Retrieve the compilation result
                        command: ./gradlew compile --console=plain
                        path: .
                    """.trimIndent(),
                    purpose = "EXECUTION: Run the command that has been provided",
                    facts = "Task compile is ambiguous, candidates are compileKotlin, compileJava, compileTestKotlin, etc."
                ),
                AgentTrajectory.ToolStep(
                    tool = "execute-command",
                    instruction = """
                        query: Retrieve the compilation result
                        command: ./gradlew compileKotlin --console=plain
                        path: .
                    """.trimIndent(),
                    purpose = "REVIEW: Run the command that has been improved",
                    facts = "Task compileKotlin completed successfully"
                )
            ),
            conclusion = "Shows improvement of the command that has been provided by the user",
            result = "Compilation completed successfully."
        ),
        AgentTrajectory(
            query = "Command: ./verify.sh Query: Run code quality checks",
            steps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "execute-command",
                    instruction = """
                        query: Code style verification results
                        command: ./verify.sh
                        path: .
                    """.trimIndent(),
                    purpose = "EXECUTE: Run asked script",
                    facts = "Completed code style verification"
                )
            ),
            conclusion = "Running straightforward command that has been provided by the user",
            result = "Code quality checks passed. "
        ),
        AgentTrajectory(
            query = "Command: make build Query: Build the C++ project with debug symbols",
            steps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "execute-command",
                    instruction = """
                        query: Build the C++ project with debug symbols
                        command: make build CXXFLAGS="-g -O0"
                        path: .
                    """.trimIndent(),
                    purpose = "EXECUTION: Run the command that has been provided",
                    facts = "make was not found"
                ),
                AgentTrajectory.ToolStep(
                    tool = "search-structure",
                    instruction = "pattern: **/CMakeLists.txt",
                    purpose = "SEARCH: Verify if CMake is available for building the project",
                    facts = "Found CMakeLists.txt in the project root"
                ),
                AgentTrajectory.ToolStep(
                    tool = "execute-command",
                    instruction = """
                        query: Build the C++ project with debug symbols using CMake
                        command: cmake -B build -DCMAKE_BUILD_TYPE=Debug && cmake --build build
                        path: .
                    """.trimIndent(),
                    purpose = "EXECUTION: Use CMake to build the project after make failed",
                    facts = "Project successfully built with debug symbols"
                )
            ),
            conclusion = "Demonstrates make-based C++ project build workflow with debug symbol generation, that actually uses CMake and thus command has been corrected",
            result = "Successfully built project with debug symbols. Debug information available in build artifacts."
        )
    )
}
