package ai.grazie.code.agents.micro.exec

import ai.grazie.code.prompt.agents.AgentTrajectory

/**
 * Sample trajectories for the exec agent. Each pairs a request snapshot ("Command: ... Query:
 * ...") with ordered tool steps, a comment and a final outcome.
 */
public object ExecMicroAgentExamples {
    /**
     * Three cases: running the given command as is, amending an ambiguous Gradle task name, and
     * switching from make to CMake after make is not found. Step order within each trajectory is
     * the order the calls are shown in.
     */
    public val examples: List<AgentTrajectory> =
        listOf(
            AgentTrajectory(
                requestSnapshot = "Command: ./gradlew compile Query: Try compile the project",
                trajectory = listOf(
                    AgentTrajectory.ToolStep(
                        tool = "execute-command",
                        args = """
                        query: Retrieve the compilation result
                        command: ./gradlew compile --console=plain
                        path: .
                        """.trimIndent(),
                        explanation = "EXECUTION: Run the command that has been provided",
                        result = "Task compile is ambiguous, candidates are compileKotlin, compileJava, compileTestKotlin, etc."
                    ),
                    AgentTrajectory.ToolStep(
                        tool = "execute-command",
                        args = """
                        query: Retrieve the compilation result
                        command: ./gradlew compileKotlin --console=plain
                        path: .
                        """.trimIndent(),
                        explanation = "REVIEW: Run the command that has been improved",
                        result = "Task compile is ambiguous, candidates are compileKotlin, compileJava, compileTestKotlin, etc."
                    )
                ),
                comment = "Shows improvement of the command that has been provided by the user",
                outcome = "Compilation completed successfully."
            ),

            AgentTrajectory(
                requestSnapshot = "Command: ./verify.sh Query: Run code quality checks",
                trajectory = listOf(
                    AgentTrajectory.ToolStep(
                        tool = "execute-command",
                        args = """
                        query: Code style verification results
                        command: ./verify.sh
                        path: .
                        """.trimIndent(),
                        explanation = "EXECUTE: Run asked script",
                        result = "Completed code style verification"
                    )
                ),
                comment = "Running straightforward command that has been provided by the user",
                outcome = "Code quality checks passed. "
            ),

            AgentTrajectory(
                requestSnapshot = "Command: make build Query: Build the C++ project with debug symbols",
                trajectory = listOf(
                    AgentTrajectory.ToolStep(
                        tool = "execute-command",
                        args = """
                        query: Build the C++ project with debug symbols
                        command: make build CXXFLAGS="-g -O0"
                        path: .
                        """.trimIndent(),
                        explanation = "EXECUTION: Run the command that has been provided",
                        result = "make was not found"
                    ),
                    AgentTrajectory.ToolStep(
                        tool = "search-structure",
                        args = "pattern: **/CMakeLists.txt",
                        explanation = "SEARCH: Verify if CMake is available for building the project",
                        result = "Found CMakeLists.txt in the project root"
                    ),
                    AgentTrajectory.ToolStep(
                        tool = "execute-command",
                        args = """
                        query: Build the C++ project with debug symbols using CMake
                        command: cmake -B build -DCMAKE_BUILD_TYPE=Debug && cmake --build build
                        path: .
                        """.trimIndent(),
                        explanation = "EXECUTION: Use CMake to build the project after make failed",
                        result = "Project successfully built with debug symbols"
                    )
                ),
                comment = "Demonstrates make-based C++ project build workflow with debug symbol generation, that actually uses CMake and thus command has been corrected",
                outcome = "Successfully built project with debug symbols. Debug information available in build artifacts."
            )
        )
}
