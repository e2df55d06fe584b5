/*
 * Supplies a factory that builds a new Python parser on each call.
 */
package ai.grazie.code.lsp.server.services

import fleet.com.jetbrains.python.PythonPsiParser

private val PythonParserProvider: () -> PythonPsiParser = { PythonPsiParser() }
