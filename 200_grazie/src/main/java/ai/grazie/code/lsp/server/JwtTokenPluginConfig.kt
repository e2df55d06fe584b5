/*
 * Holds one JwtTokenProvider; it is declared var, so callers can reassign it after construction.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.server.JwtTokenProvider

internal data class JwtTokenPluginConfig(
    var jwtTokenProvider: JwtTokenProvider,
)
