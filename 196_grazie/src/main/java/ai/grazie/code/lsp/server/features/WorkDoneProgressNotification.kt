package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * A `$/progress` notification whose token is the streaming [method] (e.g. "code/messageChunk") and
 * whose value is [params].
 */
class WorkDoneProgressNotification(method: String, params: Any) :
    ProgressParams(Either.forLeft(method), Either.forRight(params))
