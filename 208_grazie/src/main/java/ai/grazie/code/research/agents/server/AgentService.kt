/*
 * Starts a Ktor server on Netty and builds its application module, checking the code engine
 * version, installing default features and config, then each code-research API and per-language
 * LSP API, and finally a Swagger UI. Every setup call receives the same Application.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.DefaultFeatures
import ai.grazie.cloud.config.AppConfig
import ai.grazie.cloud.swagger.ui.SwaggerFeature
import ai.grazie.code.assertCodeEngineVersionIsSpecified
import ai.grazie.code.research.agents.server.lsp.CppLspApi
import ai.grazie.code.research.agents.server.lsp.JavaLspApi
import ai.grazie.code.research.agents.server.lsp.PythonLspApi
import ai.grazie.code.research.agents.server.lsp.RustLspApi
import ai.grazie.code.research.agents.server.lsp.TypeScriptLspApi
import io.ktor.server.application.Application
import io.ktor.server.netty.EngineMain

public fun main(args: Array<String>) {
    // Ktor's EngineMain reads the command-line arguments and configuration file, which name the
    // modules to load.
    EngineMain.main(args)
}

public fun Application.service(): Unit {
    // Runs before any setup, so a failed check stops startup early.
    assertCodeEngineVersionIsSpecified(AgentServiceMetadata::class.java)

    DefaultFeatures.setup(this)
    AppConfig.setup(this)

    FileSystemApi.setup(this)
    DocumentApi.setup(this)
    VcsApi.setup(this)
    AstApi.setup(this)
    FuzzyResolveApi.setup(this)
    TextSearchApi.setup(this)

    // LSP APIs
    TypeScriptLspApi.setup(this)
    PythonLspApi.setup(this)
    RustLspApi.setup(this)
    JavaLspApi.setup(this)
    CppLspApi.setup(this)

    SwaggerFeature.setup(this, "Agent Service Swagger UI", AgentServiceMetadata, true)
}
