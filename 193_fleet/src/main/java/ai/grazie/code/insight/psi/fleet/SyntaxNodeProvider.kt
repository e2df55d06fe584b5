package ai.grazie.code.insight.psi.fleet

import ai.grazie.code.files.model.Language
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/** Gives the syntax tree of a file, or of a text in a language. */
interface SyntaxNodeProvider<Path> {
    suspend fun parse(path: Path): SyntaxNode

    suspend fun parse(charSequence: CharSequence, language: Language): SyntaxNode
}
