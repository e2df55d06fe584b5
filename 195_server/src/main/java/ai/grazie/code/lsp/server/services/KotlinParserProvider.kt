/*
 * Supplies a factory that builds a new Kotlin parser on each call.
 */
package ai.grazie.code.lsp.server.services

import fleet.org.jetbrains.kotlin.KotlinPsiParser

private val KotlinParserProvider: () -> KotlinPsiParser = { KotlinPsiParser() }
