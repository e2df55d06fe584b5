/*
 * Picks out the syntax nodes from which a Kotlin file's references are read, one identifier per
 * function call.
 */
package ai.grazie.code.features.repomap.cli.references

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/** The references of Kotlin files for a repo map: the names of called functions, each by its identifier. */
class KotlinReferenceProviderForRepoMap<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiReferenceProvider<Path>(languageProvider, documentProvider, Language.kotlin, syntaxNodeProvider) {

    /**
     * Each call expression is narrowed to its first reference-expression child, the called name,
     * and then to that node's last identifier child. A call without such a child, for instance one
     * whose callee is a parenthesised lambda or another call, yields nothing; the node kept is the
     * identifier token itself, not the whole call.
     */
    override fun getReferenceNodes(ast: SyntaxNode): Flow<SyntaxNode> =
        ast.descendants()
            .filter { it.type == KtNodeTypes.CALL_EXPRESSION }
            .mapNotNull { callNode -> callNode.findFirstChild { it.type == KtNodeTypes.REFERENCE_EXPRESSION } }
            .mapNotNull { referenceExpr -> referenceExpr.findLastChild { it.type == KtTokens.IDENTIFIER } }
            .asFlow()
}
