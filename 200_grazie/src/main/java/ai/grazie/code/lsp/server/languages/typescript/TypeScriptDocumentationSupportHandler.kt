/*
 * Reuses the JavaScript documentation handler for TypeScript. It swaps in the TypeScript parser,
 * widens the set of node kinds treated as documentation targets, and adds a name lookup for field
 * and variable statements whose identifier sits one level deeper.
 */
package ai.grazie.code.lsp.server.languages.typescript

import ai.grazie.code.lsp.server.languages.javascript.JavaScriptDocumentationSupportHandler

import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.intellij.lang.ecmascript6.ES6ElementTypes
import fleet.com.intellij.lang.javascript.JSStubElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.lang.typescript.TypeScriptElementTypes
import fleet.com.intellij.lang.typescript.TypeScriptStubElementTypes
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

class TypeScriptDocumentationSupportHandler : JavaScriptDocumentationSupportHandler() {
    override fun parse(documentText: CharSequence): SyntaxNode {
        return parse2(TxPsiParser(), documentText)
    }

    /**
     * The inherited JavaScript types come first and the TypeScript kinds are appended in a new
     * array; duplicates are not removed.
     */
    override val documentationTargetTypes: Array<IElementType> = super.documentationTargetTypes + arrayOf(
        JSStubElementTypes.TYPESCRIPT_ENUM,
        JSStubElementTypes.TYPESCRIPT_CLASS,
        JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS,
        JSStubElementTypes.TYPESCRIPT_INTERFACE,
        JSStubElementTypes.TYPESCRIPT_MODULE,
        JSStubElementTypes.TYPESCRIPT_FUNCTION,
        TypeScriptElementTypes.TYPESCRIPT_ENUM_FIELD,
        TypeScriptStubElementTypes.PROPERTY_SIGNATURE,
        TypeScriptStubElementTypes.INDEX_SIGNATURE,
        JSStubElementTypes.FUNCTION_SIGNATURE,
        JSStubElementTypes.CALL_SIGNATURE,
    )

    override fun findIdentifier(node: SyntaxNode): SyntaxNode? {
        // The inherited lookup wins; the nested search runs only when it returns null.
        return super.findIdentifier(node) ?: when (node.type) {
            ES6ElementTypes.FIELD_STATEMENT -> {
                node.findFirstChild(TypeScriptStubElementTypes.TYPESCRIPT_FIELD)?.findFirstChild(JSTokenTypes.IDENTIFIER)
            }

            // If any level is missing, the safe calls return null, and only the first
            // TYPESCRIPT_VARIABLE child is examined.
            JSStubElementTypes.VAR_STATEMENT -> {
                node.findFirstChild(TypeScriptStubElementTypes.TYPESCRIPT_VARIABLE)?.findFirstChild(JSTokenTypes.IDENTIFIER)
            }

            else -> null
        }
    }
}
