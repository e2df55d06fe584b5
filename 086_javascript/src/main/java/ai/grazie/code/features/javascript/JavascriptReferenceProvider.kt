package ai.grazie.code.features.javascript

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.tree.TokenSet

/** The references of JavaScript files: reference expressions, by their identifiers; parsed as JSX when no syntax node provider is given. */
class JavascriptReferenceProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
) : PsiReferenceProvider<Path>(
    languageProvider,
    documentProvider,
    Language.javaScript,
    TokenSet.create(JSElementTypes.REFERENCE_EXPRESSION),
    TokenSet.create(JSTokenTypes.IDENTIFIER),
    syntaxNodeProvider,
    JsxPsiParser(),
)
