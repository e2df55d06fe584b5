// Stands in for the IDE platform's syntax library: parses a text into a tree.
package com.intellij.platform.syntax.tree

import com.intellij.platform.syntax.CancellationProvider
import com.intellij.platform.syntax.LanguageSyntaxDefinition
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.SyntaxLanguage
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import com.intellij.platform.syntax.element.SyntaxTokenTypes
import fleet.com.intellij.lexer.Lexer
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants

/** A parsed tree; the stand-in builds Fleet syntax nodes directly. */
class SyntaxTree(val root: SyntaxNode, val language: SyntaxLanguage)

/** Parses with a lexer and a parser that fills the builder; the stand-in lexer types whitespace and comments itself. */
fun parse(
    text: CharSequence,
    lexerFactory: () -> Lexer,
    parser: (SyntaxTreeBuilder) -> Unit,
    whitespaces: SyntaxElementTypeSet,
    comments: SyntaxElementTypeSet,
    languageSequence: () -> Sequence<SyntaxLanguage>,
    cancellationProvider: CancellationProvider?,
    errorReporter: ((String) -> Unit)?,
    whitespaceOrCommentBindingPolicy: Any? = null,
): SyntaxTree {
    /**
     * whitespaceOrCommentBindingPolicy is never read in this stub, whereas the platform's syntax
     * builder uses such a policy to decide which neighbouring node the whitespace and comments at
     * a node's edges attach to.
     */
    val builder = SyntaxTreeBuilder(text, lexerFactory(), cancellationProvider)
    parser(builder)
    val root = checkNotNull(builder.tree) { "The parser built no tree" }
    root.reportErrors(errorReporter)
    return SyntaxTree(root, languageSequence().first())
}

fun parse(
    chars: CharSequence,
    syntaxDefinition: LanguageSyntaxDefinition,
    startLanguage: SyntaxLanguage,
    parentLanguageSequence: () -> Sequence<SyntaxLanguage>,
    cancellationProvider: CancellationProvider?,
    errorReporter: ((String) -> Unit)?,
): SyntaxTree {
    val builder = SyntaxTreeBuilder(chars, syntaxDefinition.createLexer(), cancellationProvider)
    syntaxDefinition.parse(builder)
    val root = checkNotNull(builder.tree) { "The parser built no tree" }
    root.reportErrors(errorReporter)
    return SyntaxTree(root, startLanguage)
}

fun parse(
    chars: CharSequence,
    syntaxDefinition: LanguageSyntaxDefinition,
    parentLanguageSequence: () -> Sequence<SyntaxLanguage>,
    cancellationProvider: CancellationProvider?,
    errorReporter: ((String) -> Unit)?,
): SyntaxTree = parse(chars, syntaxDefinition, syntaxDefinition.language, parentLanguageSequence, cancellationProvider, errorReporter)

private fun SyntaxNode.reportErrors(errorReporter: ((String) -> Unit)?) {
    if (errorReporter == null) return
    descendants().filter { it.type == SyntaxTokenTypes.ERROR_ELEMENT }.forEach { errorReporter("Syntax error at ${it.startOffset}") }
}
