/*
 * Tests the chat features end to end and in parts. A LanguageServer is joined over piped streams
 * to an editor stub, and messages whose first word is a slash command run agents. The tool calls
 * those agents make are written inline as CALL lines. The editor queues progress notifications,
 * grants and records every execution permission request, and stream() collects one message's
 * chunks by uuid up to the one marked isLast. If poll times out after 60 seconds, the sequence
 * stops early. The remaining tests drive the terminal execution provider and the diff proxy
 * directly with a stub requester. They check when permission is asked, how programs are
 * white-listed, and how each file's before and after states are recorded.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.CommandExecutionPermissionRequestParams
import ai.grazie.code.lsp.server.features.CommandExecutionPermissionRequestResult
import ai.grazie.code.lsp.server.features.ConnectableChatService
import ai.grazie.code.lsp.server.features.agents.ClientInteractionContext
import ai.grazie.code.lsp.server.features.agents.execution.FileChange
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveTerminalExecutionProvider
import ai.grazie.code.lsp.server.features.agents.execution.JVMFileSystemProviderDiffProxy
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.server.JwtTokenProvider
import ai.grazie.code.lsp.server.server.LanguageServer
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

class ChatAgentsTest {
    interface ChatServer : org.eclipse.lsp4j.services.LanguageServer {
        @JsonDelegate
        fun getChatService(): ConnectableChatService
    }

    /** An editor that records the streamed chunks and permits every command that it is asked about. */
    interface PermittingClient : LanguageClient {
        /**
         * Binds the method to the "client/executionResult" request, so the server's permission
         * questions reach the editor.
         */
        @JsonRequest("client/executionResult")
        fun executionResult(params: CommandExecutionPermissionRequestParams): CompletableFuture<CommandExecutionPermissionRequestResult>
    }

    /**
     * Inherits the progress queue from RecordingClient, which stream() polls.
     */
    private class Editor : LanguageServerTest.RecordingClient(), PermittingClient {
        val asked = mutableListOf<String>()
        /**
         * Grants every command with the second flag false, so nothing is white-listed and each
         * command is asked about. Each asked command is also recorded in asked.
         */
        override fun executionResult(params: CommandExecutionPermissionRequestParams) =
            CompletableFuture.completedFuture(CommandExecutionPermissionRequestResult(true, false)).also { asked += params.command }

        /** The chunks of the stream [uuid] up to its last one. */
        fun stream(uuid: String): List<JsonObject> = generateSequence { progress.poll(60, TimeUnit.SECONDS)?.value?.right as JsonObject? }
            .filter { it["uuid"].asString == uuid }
            .takeWhileInclusive { !it["isLast"].asBoolean }
            .toList()

        /**
         * Yields each item before testing it and stops after the first one that fails the test.
         * Unlike takeWhile, this keeps the final chunk that has isLast true.
         */
        private fun <T> Sequence<T>.takeWhileInclusive(more: (T) -> Boolean) = sequence {
            for (item in this@takeWhileInclusive) { yield(item); if (!more(item)) break }
        }
    }

    /**
     * App.kt is seeded with the misspelling "Helo", which the dev test counts with grep and then
     * corrects.
     */
    private val root: Path = createTempDirectory("workspace").also { it.resolve("App.kt").writeText("fun greet() = \"Helo\"") }
    private val editor = Editor()

    /** The chat service of a server started over streams, with [root] as its workspace. */
    private fun chat(): ConnectableChatService {
        // The editor writes into toServer and the server writes into toClient. Each read end gets
        // a 1 shl 16 = 65536 byte buffer.
        val toServer = PipedOutputStream()
        val toClient = PipedOutputStream()
        // A fixed non-null token, since LanguageServerTest shows that a null token makes code
        // requests fail with "Unauthorized".
        val token = object : JwtTokenProvider {
            override val token: String = "token"
            override fun subscribe(onTokenChanged: (String?) -> Unit) {}
            override fun invalidate() {}
        }
        val server = LanguageServer(jwtTokenProvider = token)
        val serverLauncher = LSPLauncher.createServerLauncher(server, PipedInputStream(toServer, 1 shl 16), toClient)
        // The server gets the client proxy before it starts listening, so it can send progress and
        // permission requests back.
        server.connect(serverLauncher.remoteProxy)
        serverLauncher.startListening()
        val remote = Launcher.Builder<ChatServer>().setLocalService(editor).setRemoteInterface(ChatServer::class.java)
            .setInput(PipedInputStream(toClient, 1 shl 16)).setOutput(toServer).create().also { it.startListening() }.remoteProxy
        // Initialization, with root as the workspace folder, has to finish before the chat service
        // is used.
        remote.initialize(InitializeParams().apply { workspaceFolders = listOf(WorkspaceFolder(root.toUri().toString(), "app")) })
            .get(30, TimeUnit.SECONDS)
        return remote.getChatService()
    }

    /**
     * Sends the message with a null second argument and returns the uuid that tags that message's
     * chunks.
     */
    private fun ConnectableChatService.send(message: String) = sendMessage(ChatSendMessageParams(message, null)).get(30, TimeUnit.SECONDS).uuid

    private fun JsonObject.children() = getAsJsonArray("children").map { it.asJsonObject }

    @Test
    fun `the dev command edits a workspace file through its tools and runs a command the client permits`() {
        // The first line picks the /dev agent. Each CALL line names a tool followed by its JSON
        // arguments, and root is put into the paths.
        val uuid = chat().send(
            """
            /dev Fix the greeting
            CALL run_in_shell {"command":"grep -c Helo App.kt","working_dir":"$root"}

            CALL file_system_edit_file {"path":"${root.resolve("App.kt")}","original":"Helo","replacement":"Hello"}
            """.trimIndent()
        )
        val updates = editor.stream(uuid)
        // The file edit has replaced "Helo" with "Hello" on disk.
        assertEquals("fun greet() = \"Hello\"", root.resolve("App.kt").readText())
        // Only the shell command was put to the editor. The file edit asked for no permission.
        assertEquals(listOf("grep -c Helo App.kt"), editor.asked)
        // Agent states stream as they change; only the last, finished one is marked last.
        assertTrue(updates.dropLast(1).none { it["isLast"].asBoolean } && updates.size > 1, "$updates")
        val last = updates.last().getAsJsonObject("chunk")
        // The final state is finished and not read-only.
        assertTrue(last["isFinished"].asBoolean && !last["isReadonly"].asBoolean, "$last")
        val steps = last.children()
        // The steps appear in the order of the CALL lines.
        assertEquals(listOf("run_in_shell", "file_system_edit_file"), steps.map { it["name"].asString })
        // grep -c finds one matching line and exits with 0, which the step's result reports.
        assertTrue("Exit code: 0" in steps.first()["result"].asString, "the command ran: ${steps.first()}")
    }

    @Test
    fun `the find command's run ends with the file that its search found`() {
        val uuid = chat().send("/find the greeting\nCALL search_paths_by_glob {\"glob\":\"**/*.kt\",\"path\":\"$root\"}")
        val last = editor.stream(uuid).last().getAsJsonObject("chunk")
        assertTrue(last["isFinished"].asBoolean, "$last")
        // The single child is the one search call.
        val search = last.children().single()
        assertEquals("search_paths_by_glob", search["name"].asString)
        assertTrue("App.kt" in search["result"].asString, "$search")
    }

    @Test
    fun `messages are routed by their command`() {
        val chat = chat()
        // A message without a command streams chunks whose joined text is expected to equal the
        // message itself.
        val plain = editor.stream(chat.send("How are you?"))
        assertEquals("How are you?", plain.joinToString("") { it["chunk"].asString })
        // An unknown command gives one chunk, and its error names only the command word, not the
        // rest of the message.
        val unknown = editor.stream(chat.send("/nope do it")).single()
        assertEquals("Unknown agent command: /nope", unknown["chunk"].asString)
    }

    /**
     * Answers every permission request with the same fixed result and counts how often it was
     * asked.
     */
    private class Requester(val answer: CommandExecutionPermissionRequestResult) : ClientRequester {
        var asked = 0
        override fun getCurrentCode(): CompletableFuture<String> = CompletableFuture.completedFuture("")
        override fun requestExecutionResult(params: CommandExecutionPermissionRequestParams) =
            CompletableFuture.completedFuture(answer).also { asked++ }
    }

    @Test
    fun `a command runs only when the client permits it, and a white-listed program runs without asking`() = runBlocking {
        // Each call without a context gets a fresh one with a new UUID, so its white list starts
        // out empty. Commands run in root with a 10 second limit.
        suspend fun run(requester: Requester, context: ClientInteractionContext = ClientInteractionContext(requester, UUID.randomUUID())) =
            InteractiveTerminalExecutionProvider(context).execute("ls App.kt", emptyMap(), root, 10.seconds)

        val refused = run(Requester(CommandExecutionPermissionRequestResult(false, false)))
        // A refusal comes back as a toolError, not as an exception.
        assertEquals("Execution was not permitted by client.", refused.toolError)

        val requester = Requester(CommandExecutionPermissionRequestResult(true, true))
        val context = ClientInteractionContext(requester, UUID.randomUUID())
        assertEquals("App.kt\n", run(requester, context).stdout)
        // The answer (true, true) white-lists the program name "ls", not the whole command line
        // "ls App.kt".
        assertEquals(setOf("ls"), context.whiteListedCommands)
        assertEquals("App.kt\n", run(requester, context).stdout)
        // The second ls ran without asking, so the requester was asked only once.
        assertEquals(1, requester.asked)

        // The double space survives into the output, so the quoted text reaches echo as one
        // argument.
        val quoted = InteractiveTerminalExecutionProvider(context).execute("echo \"one  two\"", emptyMap(), root, 10.seconds)
        assertEquals("one  two\n", quoted.stdout)
    }

    @Test
    fun `a white-listed program followed by another command asks the client`() = runBlocking {
        val requester = Requester(CommandExecutionPermissionRequestResult(false, false))
        // The context starts with "ls" already in its mutable white list.
        val context = ClientInteractionContext(requester, UUID.randomUUID(), mutableSetOf("ls"))
        val result = InteractiveTerminalExecutionProvider(context).execute("ls App.kt; touch Other.kt", emptyMap(), root, 10.seconds)
        // Although ls is listed, the chained touch makes the provider ask, and the refusal stops
        // the whole command.
        assertEquals("Execution was not permitted by client.", result.toolError)
        assertEquals(1, requester.asked)
    }

    @Test
    fun `the diff record keeps each file's state before the session and its latest state`() = runBlocking {
        // A diff context with its own UUID collects every change made through the proxy below.
        val diff = SessionDiffContext(UUID.randomUUID())
        val files = JVMFileSystemProviderDiffProxy.Write(diff)
        val app = root.resolve("App.kt")
        // The first write records App.kt's content from before the session, "Helo". The second
        // write only updates the latest content.
        files.write(app, "fun greet() = \"Hi\"".encodeToByteArray())
        files.write(app, "fun greet() = \"Hello\"".encodeToByteArray())
        files.write(root.resolve("New.kt"), "val x = 1".encodeToByteArray())
        // A file created in the session and then moved is recorded with null as its old path and
        // content, under its new path Moved.kt.
        files.move(root.resolve("New.kt"), root.resolve("Moved.kt"))
        assertEquals(
            listOf(
                FileChange(app, app, "fun greet() = \"Helo\"", "fun greet() = \"Hello\""),
                FileChange(null, root.resolve("Moved.kt"), null, "val x = 1"),
            ),
            diff.affectedFiles,
        )
        // The move really happened on disk, not only in the record.
        assertEquals("val x = 1", root.resolve("Moved.kt").readText())
    }
}
