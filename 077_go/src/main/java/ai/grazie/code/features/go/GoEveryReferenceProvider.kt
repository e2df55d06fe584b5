/*
 * Finds every Go reference expression in a syntax tree and emits the identifier node that names
 * it, for the PsiReferenceProvider base class to use. getReferenceNodes walks all descendants of
 * the given node, keeps only those typed as reference expressions, and maps each one to an
 * identifier through findIdentifierNode. Expressions that yield no identifier are skipped.
 */
package ai.grazie.code.features.go

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.visitDescendants
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider

import fleet.com.goide.GoTypes
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

public class GoEveryReferenceProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiReferenceProvider<Path>(languageProvider, documentProvider, Language.go, syntaxNodeProvider) {
    private val referenceTypes: TokenSet = TokenSet.create(GoTypes.REFERENCE_EXPRESSION)
    private val identifierTypes: TokenSet = TokenSet.create(GoTypes.IDENTIFIER)

    override fun getReferenceNodes(ast: SyntaxNode): Flow<SyntaxNode> {
        // The flow is cold, so the tree is walked again on every collection, and identifiers are
        // emitted in traversal order.
        return flow {
            ast.descendants()
                .filter { it.elementTypeIn(referenceTypes) }
                .mapNotNull { it.findIdentifierNode() }
                .forEach { emit(it) }
        }
    }

    // Prefers a direct identifier child; otherwise takes the last identifier among the descendants.
    private fun SyntaxNode.findIdentifierNode(): SyntaxNode? {
        // This returns early on the first matching child, so the full descendant walk below runs
        // only when no direct child is an identifier.
        this.findFirstChild { it.elementTypeIn(identifierTypes) }?.let { return it }

        var foundNode: SyntaxNode? = null

        // Each match overwrites foundNode, so the result is null only when the subtree holds no
        // identifier at all.
        this.visitDescendants { child ->
            if (child.elementTypeIn(identifierTypes)) {
                foundNode = child
            }
        }

        return foundNode
    }
}
