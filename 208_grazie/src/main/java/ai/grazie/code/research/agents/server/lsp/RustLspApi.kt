package ai.grazie.code.research.agents.server.lsp

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

/**
 * The LSP routes of language `rust`, served by rust-analyzer started from the PATH.
 */
object RustLspApi : LspApi {
    override val client = LspClient(listOf("rust-analyzer"), "rust")

    override val logger: MPPLogger = LoggerFactory.create<RustLspApi>()

    override val languageId = "rust"
}
