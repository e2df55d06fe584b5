package ai.grazie.code.research.agents.server.lsp

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

/**
 * The LSP routes of language `typescript`, served by typescript-language-server (npm) started from the PATH.
 */
object TypeScriptLspApi : LspApi {
    override val client = LspClient(listOf("typescript-language-server", "--stdio"), "typescript")

    override val logger: MPPLogger = LoggerFactory.create<TypeScriptLspApi>()

    override val languageId = "typescript"
}
