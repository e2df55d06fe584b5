/*
 * Holds three fixed sample runs of a command-executing agent, each built as an AgentTrajectory
 * with a user query, an ordered list of tool steps, a conclusion and a result. Each query packs
 * the command and the user's intent into one string of the form "Command: ... Query: ...". In
 * every step, the facts record what that tool call returned, and the next step acts on those
 * facts. The first sample narrows an ambiguous Gradle task, the second runs a script unchanged,
 * and the third falls back to CMake after make is not found.
 */
package ai.grazie.code.agents.micro.exec

import ai.grazie.code.prompt.agents.AgentTrajectory

/**
 * Kotlin creates this singleton, and so builds the list, once on first access; after that every
 * reader shares the same list instance.
 */
public object ExecMicroAgentExamples {
    /**
     * Step order carries the reasoning. In the first sample, "compile" comes back as ambiguous, so
     * the second step retries with "compileKotlin" and is tagged REVIEW. In the third, "make was
     * not found" leads to a search-structure step that finds CMakeLists.txt before the CMake build
     * runs. Execute-command instructions are multi-line "query:", "command:" and "path:" entries;
     * trimIndent removes the shared leading indent so each key starts at column zero. The
     * search-structure step passes a single "pattern:" glob instead, and each purpose starts with
     * an upper-case label.
     */
    public val examples: List<AgentTrajectory> =
        listOf(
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
