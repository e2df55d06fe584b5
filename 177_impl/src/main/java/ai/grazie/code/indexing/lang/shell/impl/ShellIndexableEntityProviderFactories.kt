/*
 * Sets up shell-script parsing and declaration extraction around the Fleet ShPsiParser, adapted to
 * EmbParserAdapter. shellDeclarationExtractor gives the extractor parseShell as its text-to-tree
 * function and gives the wrapper a lambda that makes parsers.
 */
package ai.grazie.code.indexing.lang.shell.impl

import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.lang.shell.ShellCodeDeclarationExtractor
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter
import fleet.com.intellij.sh.ShPsiParser
import java.nio.file.Path

/**
 * The extractor gets ShellElementTypeAdapter and parseShell to turn text into syntax nodes, while
 * the trailing lambda gives the wrapper its own parser factory.
 */
fun shellDeclarationExtractor(languageProvider: EmbLanguageProvider<Path>): CodeDeclarationExtractorParserWrapper<Path> =
    CodeDeclarationExtractorParserWrapper(
        ShellCodeDeclarationExtractor(
            languageProvider,
            ShellElementTypeAdapter,
            ::parseShell,
        )
    ) { shellParser() }

fun parseShell(text: CharSequence): EmbSyntaxNode =
    shellParser().parse(text)

/**
 * Builds a new adapter around a new ShPsiParser on every call instead of sharing one instance.
 */
private fun shellParser(): EmbParserAdapter =
    EmbParserAdapter(ShPsiParser().asParser())
