/*
 * Does for Java what the Go provider does for Go: it finds called method names in a parsed tree
 * and hands them as a flow to the shared reference-provider base, bound here to Language.java.
 */
package ai.grazie.code.features.repomap.cli.references

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class JavaReferenceProviderForRepoMap<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiReferenceProvider<Path>(languageProvider, documentProvider, Language.java, syntaxNodeProvider) {

    override fun getReferenceNodes(ast: SyntaxNode): Flow<SyntaxNode> {
        // Only method call expressions count, so constructor calls made with new are not
        // collected; the first reference-expression child is the called method expression and its
        // last identifier is the name, so list.add(x) yields add and a bare foo() yields foo.
        return ast.descendants()
            .filter { it.type == JavaElementType.METHOD_CALL_EXPRESSION }
            .mapNotNull { callNode ->
                callNode.findFirstChild { it.type == JavaElementType.REFERENCE_EXPRESSION }
            }
            .mapNotNull { referenceExpr ->
                referenceExpr.findLastChild { it.type == JavaTokenType.IDENTIFIER }
            }
            .asFlow()
    }
}
