package ai.grazie.code.features.kotlin

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.tree.TokenSet
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

/** The references of Kotlin files: reference expressions, by their identifiers. */
class KotlinReferenceProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiReferenceProvider<Path>(
    languageProvider,
    documentProvider,
    Language.kotlin,
    TokenSet.create(KtNodeTypes.REFERENCE_EXPRESSION),
    TokenSet.create(KtTokens.IDENTIFIER),
    syntaxNodeProvider,
)
