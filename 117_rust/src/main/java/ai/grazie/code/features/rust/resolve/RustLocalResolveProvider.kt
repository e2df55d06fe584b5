/*
 * Supplies the Rust-specific checks for the shared local resolve logic: which nodes are
 * identifiers, which open a scope, and which count as matching declarations. Each check looks only
 * at the node's element type, using a single token or a token set built once in the companion
 * object.
 */
package ai.grazie.code.features.rust.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider

import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode

import org.rust.lang.core.parser.RustParserDefinition
import org.rust.lang.core.psi.RsElementTypes

internal class RustLocalResolveProvider<Path, Document : Any>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : CommonLocalResolveProvider<Path, Document>(
    languageProvider, documentProvider, syntaxNodeProvider
) {

    override val language = Language.rust

    /**
     * Only nodes whose type is exactly the IDENTIFIER token pass; the node's text is never
     * examined.
     */
    override fun isIdentifier(node: SyntaxNode) = node.type == RsElementTypes.IDENTIFIER

    override fun isScopeDefinition(node: SyntaxNode) =
        node.elementTypeIn(Companion.scopeDefinitionElementTypes)

    override fun matches(node: SyntaxNode): Boolean =
        node.elementTypeIn(Companion.matchNodeTypes)

    companion object {
        // The file node type comes from a RustParserDefinition created once when the companion
        // initializes, so the whole file also counts as a scope.
        private val scopeDefinitionElementTypes = TokenSet.create(
            RsElementTypes.BLOCK,
            RsElementTypes.FUNCTION,
            RsElementTypes.STRUCT_ITEM,
            RustParserDefinition().fileNodeType,
        )

        // FUNCTION and STRUCT_ITEM are in both sets, so those nodes are scopes and matches at
        // once; PAT_BINDING covers names bound by patterns, such as let variables.
        private val matchNodeTypes = TokenSet.create(
            RsElementTypes.FUNCTION,
            RsElementTypes.STRUCT_ITEM,
            RsElementTypes.TRAIT_ITEM,
            RsElementTypes.PAT_BINDING,
            RsElementTypes.CONSTANT,
            RsElementTypes.MACRO,
        )
    }
}
