/*
 * Defines four fixed example trajectories for a file-finding agent, each built as an
 * AgentTrajectory. Each trajectory pairs a query text with an ordered list of tool steps, followed
 * by an insights summary and a conclusion. Each step names its tool through that tool's descriptor
 * name and carries "key: value" argument lines. Each step also has an analysis tagged with a stage
 * such as EXPLORATION, SEARCH or REFINED SEARCH, plus the observation that led to the next step.
 * Nothing here runs a tool; the steps are only text.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.files.tool.FileSystemReadTools
import ai.grazie.code.files.tool.structure.StructureSearchTools
import ai.grazie.code.files.tool.text.TextSearchTools
import ai.grazie.code.prompt.agents.AgentTrajectory

/**
 * A singleton holding one immutable list. The list is built once, when the object is first
 * accessed, and every reader then shares that same instance. Tool names come from
 * FileSystemReadTools, TextSearchTools and StructureSearchTools descriptors rather than string
 * literals, so renaming a tool's descriptor changes the name shown here as well. Each query string
 * joins a "Query:" line and a "Context:" line with a newline, and trajectory 1 adds a "Working
 * Path:" line. Editing these strings changes the text the examples carry, not any code path.
 */
object FindMicroAgentExamples {
    val examples: List<AgentTrajectory> =
        listOf(
            // Trajectory 0
            AgentTrajectory(
                query = "Query: Locate the build.gradle file in the project\nContext: The project is a Gradle-based build system with common directories like /src, /test.",
                relevantFiles = listOf(
                    AgentTrajectory.ToolStep(
                        toolName = FileSystemReadTools.ListFolderTool.descriptor.name,
                        arguments = """
                            path: .
                        """.trimIndent(),
                        analysis = "EXPLORATION: List the root directory to verify the presence of key build files like build.gradle.",
                        observations = "The directory listing confirms that 'build.gradle' is present among other files."
                    )
                ),
                insights = "This trajectory shows how a simple query is resolved quickly by listing the root folder then verifying the file content to ensure correctness.",
                conclusion = "Successfully identified the build.gradle file at the project root with confirmed content."
            ),
            // Trajectory 1
            AgentTrajectory(
                query = "Query: Find all TODO comments in the project's source code\nContext: The project is a C++ make-based project\nWorking Path: .",
                relevantFiles = listOf(
                    AgentTrajectory.ToolStep(
                        toolName = FileSystemReadTools.ListFolderTool.descriptor.name,
                        arguments = """
                            path: .
                        """.trimIndent(),
                        analysis = "EXPLORATION: List the content of the project to understand file structure.",
                        observations = "The project folder contains source files in /src and additional documentation in /docs."
                    ),
                    AgentTrajectory.ToolStep(
                        toolName = TextSearchTools.RegexSearchTool.descriptor.name,
                        arguments = """
                            regex: TODO
                            path: ./src
                        """.trimIndent(),
                        analysis = "SEARCH: Execute a regex search for 'TODO' comments in the source files to pinpoint specific code lines.",
                        observations = "Multiple matches found, each with file paths and line context detailing TODO notes."
                    )
                ),
                insights = "This example demonstrates a two-step approach: first, explore the working directory structure to narrow down the search, then run a regex search to extract TODO comments with context.",
                conclusion = "A consolidated list of TODO comments is provided with file locations and relevant excerpt details."
            ),
            // Trajectory 2
            AgentTrajectory(
                query = "Query: Locate the configuration file 'app.config'\nContext: Configuration files are maintained in a dedicated ./config directory.",
                relevantFiles = listOf(
                    AgentTrajectory.ToolStep(
                        toolName = FileSystemReadTools.ListFolderTool.descriptor.name,
                        arguments = """
                            path: ./config
                        """.trimIndent(),
                        analysis = "EXPLORATION: List the configuration directory to check available files.",
                        observations = "The directory contains several configuration files, including a candidate named 'app.config'."
                    ),
                    AgentTrajectory.ToolStep(
                        toolName = StructureSearchTools.GlobSearchTool.descriptor.name,
                        arguments = """
                            regex: **/app.config
                            path: ./config
                        """.trimIndent(),
                        analysis = "SEARCH: Use a precise regex to look only for a file named exactly 'app.config'.",
                        observations = "An exact match is confirmed for the configuration file 'app.config'."
                    )
                ),
                insights = "By first narrowing the search to the configuration folder and then applying a precise regex match, the agent efficiently identifies the file.",
                conclusion = "The configuration file 'app.config' is successfully located in the ./config directory."
            ),
            // Trajectory 3
            AgentTrajectory(
                query = "Query: find serializable classes\nContext: This is a Kotlin project",
                relevantFiles = listOf(
                    AgentTrajectory.ToolStep(
                        toolName = TextSearchTools.RegexSearchTool.descriptor.name,
                        arguments = """
                            regex: @Serializable
                            path: ./src
                        """.trimIndent(),
                        analysis = "SEARCH: Search for classes marked with @Serializable annotation.",
                        observations = """
                                Nothing is found
                            """.trimIndent()
                    ),
                    AgentTrajectory.ToolStep(
                        toolName = TextSearchTools.RegexSearchTool.descriptor.name,
                        arguments = """
                            regex: serializable
                            path: ./src
                        """.trimIndent(),
                        analysis = "EXPLORATION: Find clues about serialization in the project.",
                        observations = "Identified multiple classes annotated with @kotlinx.serialization.Serializable across several files. " +
                                "Search results also contained irrelevant comments and docstrings that can be filtered out."
                    ),
                    AgentTrajectory.ToolStep(
                        toolName = TextSearchTools.RegexSearchTool.descriptor.name,
                        arguments = """
                            regex: @(\w+\.)*Serializable
                            path: ./src
                        """.trimIndent(),
                        analysis = "REFINED SEARCH: Adjusted regex to include only serializable classes considering the observed annotations format",
                        observations = """
                            The refined search successfully located all serializable classes, filtering out irrelevant comments and documentation found previously.
                        """.trimIndent()
                    )
                ),
                insights = "This trajectory demonstrates how an initially unsuccessful search query can be effectively refined through broader exploration and analysis. " +
                        "By temporarily expanding the search context, we identified patterns in actual code usage, allowing us to craft a more accurate and targeted query.",
                conclusion = "The refined search accurately located all serializable classes."
            )
        )
}
