/*
 * Picks out the names of called Go functions and methods in a parsed tree for the repo map; the
 * shared reference-provider base, bound here to Language.go, does the rest with the three
 * providers it is passed.
 */
package ai.grazie.code.features.repomap.cli.references

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.goide.GoTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class GoReferenceProviderForRepoMap<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiReferenceProvider<Path>(languageProvider, documentProvider, Language.go, syntaxNodeProvider) {

    override fun getReferenceNodes(ast: SyntaxNode): Flow<SyntaxNode> {
        // Keeps call expressions, then each one's first reference-expression child, then that
        // child's last identifier, so fmt.Println(x) yields Println; calls with no such callee,
        // like an invoked function literal, drop out.
        return ast.descendants()
            .filter { it.type == GoTypes.CALL_EXPR }
            .mapNotNull { callNode ->
                callNode.findFirstChild { it.type == GoTypes.REFERENCE_EXPRESSION }
            }
            .mapNotNull { referenceExpr ->
                referenceExpr.findLastChild { it.type == GoTypes.IDENTIFIER }
            }
            .asFlow()
    }
}
