/*
 * Starts the language server on stdin/stdout, connects it to the client proxy, then blocks until
 * listening ends.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.server.LanguageServer
import org.eclipse.lsp4j.launch.LSPLauncher

fun main() {
    val server = LanguageServer()
    val launcher = LSPLauncher.createServerLauncher(server, System.`in`, System.out)
    val client = launcher.remoteProxy!!
    server.connect(client)
    launcher.startListening().get()
}
