/*
 * Supplies a factory that builds a new Java parser on each call.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.java.JavaPsiParser

private val JavaParserProvider: () -> JavaPsiParser = { JavaPsiParser() }
