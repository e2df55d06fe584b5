/*
 * Binds PsiEveryReferenceProvider to JavaScript by passing Language.javaScript, a set holding only
 * the reference-expression element type and a set holding only the identifier token type. It also
 * forwards the given language, document and syntax node providers.
 */
package ai.grazie.code.features.javascript

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiEveryReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider
import com.intellij.platform.syntax.syntaxElementTypeSetOf
import fleet.com.intellij.lang.javascript.syntax.JSElementTypes
import fleet.com.intellij.lang.javascript.syntax.JSTokenTypes

/**
 * Declares no members of its own, so all behaviour comes from the base class.
 */
class JavascriptEveryReferenceProvider<Path>(
  languageProvider: LanguageProvider<Path>,
  documentProvider: DocumentProvider<Path, *>,
  syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiEveryReferenceProvider<Path>(
  languageProvider,
  documentProvider,
  Language.javaScript,
  syntaxElementTypeSetOf(JSElementTypes.REFERENCE_EXPRESSION),
  syntaxElementTypeSetOf(JSTokenTypes.IDENTIFIER),
  syntaxNodeProvider
)
