/*
 * Exercises the project generation agent on a temporary root. It feeds the agent a request whose
 * CALL lines name the folder, file and write tools, and collects every state the agent reports
 * through its callback. One test covers creating and writing a file. The other checks that a path
 * leaving the root, an existing file and a write to a missing file all leave the disk unchanged.
 */
package ai.grazie.code.agents.project.generate

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.agents.AiAgentClient
import ai.grazie.code.agents.AiAgentState
import ai.grazie.code.agents.project.generate.cli.cloud.createProjectGenerationCloudAgent
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ProjectGenerationTest {
    /**
     * Each test instance gets a new demo folder inside a new temp directory, so ../escape.txt
     * would land beside the root but still inside the temp directory.
     */
    private val root = createTempDirectory("project").resolve("demo").also { Files.createDirectories(it) }

    /**
     * runBlocking returns only after run has finished, so the list holds every reported state in
     * the order it was reported.
     */
    private fun generate(request: String): List<AiAgentState<Path>> = runBlocking {
        val client = SuspendableAPIGatewayClient("https://api.example", SuspendableHTTPClient.WithV5(auth = AuthData("token", GrazieAgent("test", "dev"))))
        val states = mutableListOf<AiAgentState<Path>>()
        createProjectGenerationCloudAgent(root, client).run(listOf(LLMChatUserMessage(request)), object : AiAgentClient.Callback<Path> {
            override suspend fun onUpdate(agentState: AiAgentState<Path>) {
                states += agentState
            }
        })
        states
    }

    @Test
    fun generatorCreatesFoldersAndFilesAndWritesThem() {
        val states = generate(
            """
            A small Kotlin app
            CALL Create_folder {"path":"src/main"}
            CALL Create_file {"path":"src/main/App.kt"}

            CALL Write_file {"path":"src/main/App.kt","content":"fun main() {}"}
            """.trimIndent()
        )
        assertEquals("fun main() {}", root.resolve("src/main/App.kt").readText())
        // The three CALL lines give three InProgress states, and the last state must be Completed.
        assertEquals(3, states.count { it is AiAgentState.InProgress })
        assertIs<AiAgentState.Completed<Path>>(states.last())
    }

    @Test
    fun pathsOutsideTheRootAndExistingFilesAreRefused() {
        Files.writeString(root.resolve("README.md"), "keep")
        generate("CALL Create_file {\"path\":\"../escape.txt\"}\nCALL Create_file {\"path\":\"README.md\"}\nCALL Write_file {\"path\":\"missing.txt\",\"content\":\"x\"}")
        // Each refused call must leave no trace: there is no escaped file, README.md keeps its
        // text, no missing.txt is created and the root is still there.
        assertFalse(Files.exists(root.resolveSibling("escape.txt")))
        assertEquals("keep", root.resolve("README.md").readText())
        assertFalse(Files.exists(root.resolve("missing.txt")))
        assertTrue(Files.isDirectory(root))
    }
}
