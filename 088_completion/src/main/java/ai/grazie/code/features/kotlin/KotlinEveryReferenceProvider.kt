package ai.grazie.code.features.kotlin

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiEveryReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.tree.TokenSet
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

/** Every reference expression of Kotlin files, by its identifier. */
class KotlinEveryReferenceProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiEveryReferenceProvider<Path>(
    languageProvider,
    documentProvider,
    Language.kotlin,
    referenceExpressionTypes = TokenSet.create(KtNodeTypes.REFERENCE_EXPRESSION),
    identifierTypes = TokenSet.create(KtTokens.IDENTIFIER),
    syntaxNodeProvider = syntaxNodeProvider,
)
