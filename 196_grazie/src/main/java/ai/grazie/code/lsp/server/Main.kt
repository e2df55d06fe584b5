/*
 * Starts the language server on standard input and output via lsp4j, connecting the remote client
 * proxy before blocking until listening stops.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.server.LanguageServer

import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient

fun main() {
    val server = LanguageServer()
    val launcher =
        LSPLauncher.createServerLauncher(server, System.`in`, System.out)
    val client: LanguageClient = launcher.remoteProxy!!
    server.connect(client)
    launcher.startListening().get()
}
