/*
 * Picks out the syntax nodes from which a JavaScript file's references are read, one identifier
 * per function call.
 */
package ai.grazie.code.features.repomap.cli.references

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/** The references of JavaScript files for a repo map: the names of called functions, each by its identifier. */
class JavascriptReferenceProviderForRepoMap<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiReferenceProvider<Path>(languageProvider, documentProvider, Language.javaScript, syntaxNodeProvider) {

    /**
     * For each call expression, takes its first reference-expression child as the callee and then
     * the callee's last direct identifier child, which for a dotted callee is the name after the
     * final dot when the qualifier sits in a nested node. A call whose callee is not a reference
     * expression, such as an immediately invoked function or the result of another call, gives no
     * node and is skipped.
     */
    override fun getReferenceNodes(ast: SyntaxNode): Flow<SyntaxNode> =
        ast.descendants()
            .filter { it.type == JSElementTypes.CALL_EXPRESSION }
            .mapNotNull { callNode -> callNode.findFirstChild { it.type == JSElementTypes.REFERENCE_EXPRESSION } }
            .mapNotNull { referenceExpr -> referenceExpr.findLastChild { it.type == JSTokenTypes.IDENTIFIER } }
            .asFlow()
}
