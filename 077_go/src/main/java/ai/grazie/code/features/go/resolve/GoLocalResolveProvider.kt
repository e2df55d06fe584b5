/*
 * Supplies the Go-specific node tests that CommonLocalResolveProvider uses to resolve names within
 * a file. The base class calls isIdentifier to find name tokens, isScopeDefinition to find nodes
 * that open a scope, and matches to find declaring nodes. The two token sets below hold the
 * answers for the last two.
 */
package ai.grazie.code.features.go.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider

import fleet.com.goide.GoFileElementType
import fleet.com.goide.GoTypes
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode

public class GoLocalResolveProvider<Path : Any, Document>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : CommonLocalResolveProvider<Path, Document>(
    languageProvider,
    documentProvider,
    syntaxNodeProvider,
) {
    override val language: Language = Language.go

    companion object {
        /**
         * A whole Go file, a block and a struct type each count as a scope boundary.
         */
        private val scopeDefinitionElementTypes = TokenSet.create(
            GoFileElementType,
            GoTypes.BLOCK,
            GoTypes.STRUCT_TYPE,
        )

        /**
         * Variables, constants, parameters, functions and type specs are the declarations a local
         * name can match, while field and method declarations are left out.
         */
        private val matchNodeTypes = TokenSet.create(
            GoTypes.VAR_DEFINITION,
            GoTypes.CONST_DEFINITION,
            GoTypes.PARAM_DEFINITION,
            GoTypes.FUNCTION_DECLARATION,
            GoTypes.SPEC_TYPE
        )
    }

    override fun isIdentifier(node: SyntaxNode): Boolean = node.type == GoTypes.IDENTIFIER
    override fun isScopeDefinition(node: SyntaxNode): Boolean = node.elementTypeIn(Companion.scopeDefinitionElementTypes)
    override fun matches(node: SyntaxNode): Boolean = node.elementTypeIn(Companion.matchNodeTypes)
}
