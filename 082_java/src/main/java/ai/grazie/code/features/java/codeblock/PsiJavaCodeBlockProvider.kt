/*
 * Turns Java class and method syntax nodes into CodeBlock records made of a header, a body and a
 * leading doc comment, and tells the inherited provider which nodes to match or ignore.
 * extractCodeBlock picks the case by node type and builds each part from the node's direct
 * children.
 */
package ai.grazie.code.features.java.codeblock

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.model.CodeBlockType
import ai.grazie.code.insight.model.CodeElement
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.codeblock.PsiCodeBlockProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider

import com.intellij.java.syntax.element.JavaDocSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.element.SyntaxTokenTypes.WHITE_SPACE
import com.intellij.platform.syntax.syntaxElementTypeSetOf

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children

import kotlin.sequences.dropWhile
import kotlin.sequences.filter
import kotlin.sequences.takeWhile
import kotlin.sequences.toList

public class PsiJavaCodeBlockProvider<Path>(
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiCodeBlockProvider<Path>(documentProvider, syntaxNodeProvider, Language.java) {

    /**
     * Package statements and import lists are the ignored types.
     */
    override fun isIgnoredNode(node: SyntaxNode): Boolean = elementTypeIn(node, ignoredTypes)

    /**
     * Only CLASS and METHOD nodes match, the same two types extractCodeBlock handles.
     */
    override fun isMatchedNode(node: SyntaxNode): Boolean = elementTypeIn(node, matchedTypes)

    /**
     * Any other node type falls through to null.
     */
    override fun extractCodeBlock(node: SyntaxNode): CodeBlock? {
        when (node.type) {
            JavaSyntaxElementType.CLASS -> {
                // When no class header can be built from the children, the node yields no block.
                val classDeclaration = getClassDeclaration(node) ?: return null

                return CodeBlock(
                    codeBlockType = CodeBlockType.CLASS,
                    identifier = getIdentifier(node),
                    signature = classDeclaration,
                    delimiter = " ",
                    body = getClassBody(node),
                    documentation = firstChildToCodeElement(node, JavaDocSyntaxElementType.DOC_COMMENT)
                )
            }

            JavaSyntaxElementType.METHOD -> {
                val methodDeclaration = getMethodDeclaration(node) ?: return null

                // The body is built from the child CODE_BLOCK only, so the header and body never
                // share children.
                return CodeBlock(
                    codeBlockType = CodeBlockType.FUNCTION,
                    identifier = getIdentifier(node),
                    signature = methodDeclaration,
                    delimiter = " ",
                    body = childrenToCodeElement(node) { it.type == JavaSyntaxElementType.CODE_BLOCK },
                    documentation = firstChildToCodeElement(node, JavaDocSyntaxElementType.DOC_COMMENT),
                )
            }
        }

        return null
    }

    private fun getClassBody(node: SyntaxNode): CodeElement? {
        val childNodes = node.children()
        // Checked first so a class without an opening brace gets a null body.
        if (childNodes.any { it.type == JavaSyntaxTokenType.LBRACE }) {
            // Keeps everything from the opening brace to the last child, so the body includes both
            // braces and all members.
            return toCodeElement(childNodes.dropWhile { it.type != JavaSyntaxTokenType.LBRACE })
        }

        return null
    }

    private fun getIdentifier(node: SyntaxNode): CodeElement? {
        return getIdentifier(node, JavaSyntaxTokenType.IDENTIFIER)
    }

    private fun getClassDeclaration(node: SyntaxNode): CodeElement? {
        val headerItems = node.children()
            .dropWhile { it.type == JavaDocSyntaxElementType.DOC_COMMENT || it.type == WHITE_SPACE }
            .takeWhile { it.type != JavaSyntaxTokenType.LBRACE }
            .filter { it.text.isNotEmpty() }
            .toList()
            .dropLastWhile { it.type == WHITE_SPACE }

        return toCodeElement(headerItems)
    }

    private fun getMethodDeclaration(node: SyntaxNode): CodeElement? {
        // Same trimming as for classes, but the header stops at the method's CODE_BLOCK child. A
        // method without a body has no CODE_BLOCK child, so takeWhile keeps every child, including
        // the trailing semicolon.
        val headerItems = node.children()
            .dropWhile { it.type == JavaDocSyntaxElementType.DOC_COMMENT || it.type == WHITE_SPACE }
            .takeWhile { it.type != JavaSyntaxElementType.CODE_BLOCK }
            .filter { it.text.isNotEmpty() }
            .toList()
            .dropLastWhile { it.type == WHITE_SPACE }

        return toCodeElement(headerItems)
    }

    public companion object {
        private val ignoredTypes: SyntaxElementTypeSet = syntaxElementTypeSetOf(
            JavaSyntaxElementType.PACKAGE_STATEMENT,
            JavaSyntaxElementType.IMPORT_LIST
        )

        private val matchedTypes: SyntaxElementTypeSet = syntaxElementTypeSetOf(
            JavaSyntaxElementType.CLASS,
            JavaSyntaxElementType.METHOD
        )
    }

}
