/*
 * Groups the five per-feature client factories so they share one token provider and one optional
 * tasks service, letting a token change in that provider reach every factory's next get() call.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.server.JwtTokenProvider
import ai.grazie.model.task.SuspendableTasksService

class Clients(
    val jwtTokenProvider: JwtTokenProvider,
    tasksService: SuspendableTasksService? = null
) {
    val completionClient = CompletionClient(jwtTokenProvider, tasksService)
    val vcsClient = VcsClient(jwtTokenProvider, tasksService)
    val chatClient = ChatClient(jwtTokenProvider, tasksService)
    val codeClient = CodeClient(jwtTokenProvider, tasksService)
    val dataClient = DataClient(jwtTokenProvider, tasksService)
}
