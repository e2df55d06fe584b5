package ai.grazie.code.research.agents.server.lsp

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

/**
 * The LSP routes of language `cpp`, served by clangd started from the PATH.
 */
object CppLspApi : LspApi {
    override val client = LspClient(listOf("clangd"), "cpp")

    override val logger: MPPLogger = LoggerFactory.create<CppLspApi>()

    override val languageId = "cpp"
}
