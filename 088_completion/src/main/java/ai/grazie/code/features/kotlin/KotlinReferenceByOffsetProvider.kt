/*
 * Supplies Kotlin node types to the shared offset-based reference provider, which also gets a
 * Kotlin code block provider built over the same document and syntax sources. The two overrides
 * decide which nodes are references and which are their names.
 */
package ai.grazie.code.features.kotlin

import ai.grazie.code.features.kotlin.codeblock.PsiKotlinCodeBlockProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceByOffsetProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

/** The Kotlin references that precede an offset, by their identifiers. */
class KotlinReferenceByOffsetProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiReferenceByOffsetProvider<Path>(languageProvider, documentProvider, Language.Kotlin, syntaxNodeProvider, PsiKotlinCodeBlockProvider(documentProvider, syntaxNodeProvider)) {
    /**
     * Compares the node type exactly, with no token set.
     */
    override fun isIdentifier(node: SyntaxNode): Boolean = node.type == KtTokens.IDENTIFIER

    override fun isReference(node: SyntaxNode): Boolean = node.type == KtNodeTypes.REFERENCE_EXPRESSION
}
