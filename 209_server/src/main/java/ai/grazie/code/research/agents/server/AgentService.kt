/*
 * Starts a Netty-based Ktor server and configures it by running a version check, shared defaults
 * and config setup, then each API's setup on the same Application in a fixed order.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.DefaultFeatures
import ai.grazie.cloud.config.AppConfig
import ai.grazie.code.assertCodeEngineVersionIsSpecified
import ai.grazie.code.research.agents.server.lsp.CppLspApi
import ai.grazie.code.research.agents.server.lsp.JavaLspApi
import ai.grazie.code.research.agents.server.lsp.PythonLspApi
import ai.grazie.code.research.agents.server.lsp.RustLspApi
import ai.grazie.code.research.agents.server.lsp.TypeScriptLspApi

import io.ktor.server.application.Application
import io.ktor.server.netty.EngineMain

/**
 * Ktor's EngineMain takes server settings such as port and modules from the application
 * configuration file rather than from code.
 */
fun main(args: Array<String>): Unit = EngineMain.main(args)

fun Application.service() {
    // Runs ahead of every setup call below.
    assertCodeEngineVersionIsSpecified(AgentServiceMetadata::class.java)

    DefaultFeatures.setup(this)

    AppConfig.setup(this)

    FileSystemApi.setup(this)
    DocumentApi.setup(this)
    VcsApi.setup(this)
    AstApi.setup(this)
    FuzzyResolveApi.setup(this)
    TextSearchApi.setup(this)

    // The per-language LSP APIs are set up after the file, document, VCS, AST and search APIs.
    TypeScriptLspApi.setup(this)
    PythonLspApi.setup(this)
    RustLspApi.setup(this)
    JavaLspApi.setup(this)
    CppLspApi.setup(this)
}
