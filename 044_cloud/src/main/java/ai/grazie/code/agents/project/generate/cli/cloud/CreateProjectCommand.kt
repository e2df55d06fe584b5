/*
 * A command-line command that reads a project name and a description from standard input, creates
 * the project directory and runs the cloud project-generation agent there. It reads and sanitizes
 * the name and resolves its path. Next it builds the gateway client, then creates the directory,
 * then asks for the description. The agent run blocks until it finishes, and the callback prints
 * each state.
 */
package ai.grazie.code.agents.project.generate.cli.cloud

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.agents.AiAgentClient
import ai.grazie.code.agents.AiAgentState
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import com.github.ajalt.clikt.core.CliktCommand
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

class CreateProjectCommand : CliktCommand() {

    private fun getClient(): SuspendableAPIGatewayClient {

        val client = GrazieKtorHTTPClient.Client.default
        // error() throws IllegalStateException, so a missing token aborts before any directory is
        // created or description is read.
        val token = System.getenv("GRAZIE_TOKEN") ?: error("Environment variable GRAZIE_TOKEN is not set")

        return SuspendableAPIGatewayClient(
            cloud = "https://api.staging.example",
            httpClient = SuspendableHTTPClient.WithV5(
                base = client,
                auth = AuthData(
                    jwt = token,
                    agent = GrazieAgent(
                        name = "grazie-terminal-app",
                        version = "dev"
                    ),
                ),
            ),
        )
    }

    override fun run() {

        println("Please select name of your project: ")
        val input = readlnOrNull()
        // Replace every character that is not safe in a directory name
        val projectName = input?.takeIf { it.isNotEmpty() }?.replace(Regex("[^a-zA-Z0-9_-]"), "_") ?: "default_project"
        val projectDir = Path.of(projectName).toAbsolutePath()
        val client = getClient()

        if (!Files.exists(projectDir)) {
            Files.createDirectories(projectDir)
        }

        print("Describe your project in a few words: ")
        // Only end of input falls back to the default text; an empty line is passed on as an empty
        // description.
        val projectDescription = readlnOrNull() ?: "Some small project"

        val agent = createProjectGenerationCloudAgent(
            workingDirectory = projectDir,
            client = client,
        )

        // Clikt's run is not a suspend function, so runBlocking holds the thread until the agent's
        // suspending run returns.
        runBlocking {
            agent.run(
                request = listOf(LLMChatUserMessage(projectDescription)),
                callback = object : AiAgentClient.Callback<Path> {
                    override suspend fun onUpdate(agentState: AiAgentState<Path>) {
                        when (agentState) {
                            is AiAgentState.InProgress -> {
                                println("${agentState.progressTitle} (${agentState.progressMessage})")
                            }
                            is AiAgentState.Completed -> {
                                println("Success!")
                            }
                            is AiAgentState.Error -> {
                                println("Error: ${agentState.message} (${agentState.debugInfo})")
                            }
                        }
                    }
                }
            )
        }
    }
}
