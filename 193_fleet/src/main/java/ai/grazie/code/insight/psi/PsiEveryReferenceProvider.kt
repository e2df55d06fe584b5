package ai.grazie.code.insight.psi

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.tree.TokenSet

/** Every reference expression of the files of one language, each by the identifier that names it. */
open class PsiEveryReferenceProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    language: Language,
    referenceExpressionTypes: TokenSet,
    identifierTypes: TokenSet,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiReferenceProvider<Path>(languageProvider, documentProvider, language, referenceExpressionTypes, identifierTypes, syntaxNodeProvider)
