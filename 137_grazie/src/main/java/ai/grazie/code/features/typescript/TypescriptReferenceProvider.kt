/*
 * Wires the shared PSI reference provider to TypeScript by passing its base class the TypeScript
 * language, a token set with the reference-expression element type, a token set with the
 * identifier token type, the optional syntax node provider and a TxPsiParser.
 */
package ai.grazie.code.features.typescript

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.tree.TokenSet

/**
 * Each instance builds its own TxPsiParser when constructed; the optional syntax node provider is
 * passed on unchanged and defaults to null.
 */
class TypescriptReferenceProvider<Path>(languageProvider: LanguageProvider<Path>, documentProvider: DocumentProvider<Path, *>, syntaxNodeProvider: SyntaxNodeProvider<Path>? = null) : PsiReferenceProvider<Path>(
    languageProvider, documentProvider, Language.typeScript,
    TokenSet.create(JSElementTypes.REFERENCE_EXPRESSION),
    TokenSet.create(JSTokenTypes.IDENTIFIER),
    syntaxNodeProvider,
    TxPsiParser()
)
