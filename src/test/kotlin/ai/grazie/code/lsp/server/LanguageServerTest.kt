/*
 * Starts a LanguageServer and a client stub over piped streams and checks a full round trip. The
 * round trip covers initialization and its experimental capabilities, go-to-definition across
 * workspace files, the completable-position request, and a streamed code explanation. A second
 * test calls the server directly with a token provider that returns null and expects
 * "Unauthorized". RecordingClient queues progress notifications and ignores other notifications.
 * ChatAgentsTest reuses it.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.CodeHandler
import ai.grazie.code.lsp.server.features.IsAtCompletablePositionParams
import ai.grazie.code.lsp.server.features.TextDocumentHandler
import ai.grazie.code.lsp.server.server.JwtTokenProvider
import ai.grazie.code.lsp.server.server.LanguageServer
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class LanguageServerTest {
    /** The server as an editor sees it: the standard protocol plus the code engine's own requests. */
    interface CodeEngineServer : org.eclipse.lsp4j.services.LanguageServer {
        @JsonDelegate
        fun getCodeService(): CodeHandler

        @JsonDelegate
        fun getTextDocumentHandler(): TextDocumentHandler
    }

    /** An editor that records the streamed chunks. */
    open class RecordingClient : LanguageClient {
        /**
         * A blocking queue lets the test thread poll with a timeout while the JSON-RPC listener
         * thread adds notifications.
         */
        val progress = LinkedBlockingQueue<ProgressParams>()
        override fun notifyProgress(params: ProgressParams) { progress.add(params) }
        override fun telemetryEvent(`object`: Any?) {}
        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams?) {}
        override fun showMessage(messageParams: MessageParams?) {}
        override fun showMessageRequest(requestParams: ShowMessageRequestParams?): CompletableFuture<MessageActionItem> =
            CompletableFuture.completedFuture(null)
        override fun logMessage(message: MessageParams?) {}
    }

    @Test
    fun `initialize, then code explain streams its answer and the completable position is answered`() {
        val toServer = PipedOutputStream()
        // 1 shl 16 = 65536 bytes, larger than PipedInputStream's default buffer of 1024.
        val serverIn = PipedInputStream(toServer, 1 shl 16)
        val toClient = PipedOutputStream()
        val clientIn = PipedInputStream(toClient, 1 shl 16)

        val token = object : JwtTokenProvider {
            override val token: String = "token"
            override fun subscribe(onTokenChanged: (String?) -> Unit) {}
            override fun invalidate() {}
        }
        val server = LanguageServer(jwtTokenProvider = token)
        // The server reads what the client writes to toServer and answers into toClient.
        val serverLauncher = LSPLauncher.createServerLauncher(server, serverIn, toClient)
        // The server needs the client proxy before listening, since explain streams its answer
        // back as progress notifications.
        server.connect(serverLauncher.remoteProxy)
        serverLauncher.startListening()

        val client = RecordingClient()
        // The client side mirrors this: it reads clientIn and writes toServer.
        val clientLauncher = Launcher.Builder<CodeEngineServer>()
            .setLocalService(client).setRemoteInterface(CodeEngineServer::class.java)
            .setInput(clientIn).setOutput(toServer).create()
        clientLauncher.startListening()
        val remote = clientLauncher.remoteProxy

        val project = Files.createTempDirectory("project")
        // Calc.kt defines add, which Use.kt calls. Lib.kt defines triple on its second line, below
        // a comment line, and UseLib.kt calls it.
        Files.writeString(project.resolve("Calc.kt"), "fun add(a: Int, b: Int) = a + b\n")
        val use = project.resolve("Use.kt")
        Files.writeString(use, "fun twice(x: Int) = add(x, x)\n")
        Files.writeString(project.resolve("Lib.kt"), "// helpers\nfun triple(x: Int) = 3 * x\n")
        val useLib = project.resolve("UseLib.kt")
        Files.writeString(useLib, "fun thrice(x: Int) = triple(x)\n")
        val initialize = InitializeParams().apply { workspaceFolders = listOf(WorkspaceFolder(project.toUri().toString(), "project")) }
        val capabilities = remote.initialize(initialize).get(30, TimeUnit.SECONDS).capabilities
        // The experimental capabilities must serialize to exactly this JSON.
        assertEquals("""{"vcsService":true,"chatService":true}""", capabilities.experimental.toString())

        remote.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(use.toUri().toString(), "kotlin", 1, Files.readString(use))))
        // In "fun twice(x: Int) = add(x, x)", character 21 is the first "d" of add, so the request
        // points inside the callee.
        val definition = remote.textDocumentService.definition(
            DefinitionParams(TextDocumentIdentifier(use.toUri().toString()), Position(0, 21))
        ).get(30, TimeUnit.SECONDS).left
        assertEquals(listOf(project.resolve("Calc.kt").toUri()), definition.map { URI(it.uri) }, "go to definition across files")
        remote.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(useLib.toUri().toString(), "kotlin", 1, Files.readString(useLib))))
        // In "fun thrice(x: Int) = triple(x)", character 22 is the "r" of triple.
        val triple = remote.textDocumentService.definition(DefinitionParams(TextDocumentIdentifier(useLib.toUri().toString()), Position(0, 22)))
            .get(30, TimeUnit.SECONDS).left.single()
        assertEquals(1, triple.range.start.line, "the definition's line in its own file")

        val file = Files.createTempFile("Sample", ".kt")
        val uri = file.toUri().toString()
        val text = "fun answer(): Int = 42\n"
        remote.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, "kotlin", 1, text)))

        // Character 3 is the space right after "fun".
        val position = IsAtCompletablePositionParams(TextDocumentIdentifier(uri), Position(0, 3))
        assertTrue(remote.getTextDocumentHandler().isAtCompletablePosition(position).get(30, TimeUnit.SECONDS), "after `fun`")

        // text.length - 1 = 22 is where the newline sits, so the range covers all of "fun
        // answer(): Int = 42".
        val explain = CodeExplainParams(uri, Range(Position(0, 0), Position(0, text.length - 1)))
        val uuid = remote.getCodeService().explain(explain).get(30, TimeUnit.SECONDS)!!.uuid
        val chunks = mutableListOf<String>()
        // Collects chunk texts until one contains "isLast":true. A 30 second poll timeout returns
        // null, which breaks the loop, and the asserts below then report the chunks read so far.
        while (chunks.lastOrNull()?.contains("\"isLast\":true") != true) {
            chunks += client.progress.poll(30, TimeUnit.SECONDS)?.value?.toString() ?: break
        }
        // Every chunk carries the request's uuid and none of them carries a statusCode.
        assertTrue(chunks.all { it.contains(uuid) && !it.contains("statusCode") }, "chunks of the stream, no error: $chunks")
        assertTrue(chunks.last().contains("\"isLast\":true"), "the stream ends: $chunks")
        assertTrue(chunks.any { it.contains("answer") }, "the explanation is about the selected code: $chunks")
        Files.delete(file)
    }

    @Test
    fun `without a sign-in token the code requests are refused`() {
        val noToken = object : JwtTokenProvider {
            override val token: String? = null
            override fun subscribe(onTokenChanged: (String?) -> Unit) {}
            override fun invalidate() {}
        }
        val explain = CodeExplainParams("file:///Sample.kt", Range(Position(0, 0), Position(0, 1)))
        // The server is called without any connection, and the future fails with an
        // ExecutionException whose cause carries the message.
        val failure = assertFailsWith<ExecutionException> { LanguageServer(noToken).getCodeService().explain(explain).get() }
        assertEquals("Unauthorized", failure.cause?.message)
    }
}
