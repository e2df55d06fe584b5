/*
 * Renders a Java file's non-private declarations as outline text. The top-level children of the
 * parsed tree are filtered, and each one is cut to the text before its body. A class then recurses
 * into its own members, four spaces deeper.
 */
package ai.grazie.code.features.java.completion.context.providers

import ai.grazie.code.features.kotlin.completion.context.providers.KotlinDeclarationsProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children

/**
 * The non-private classes, methods and fields of a Java file, read from its syntax tree: a method keeps its signature
 * without its body, a class keeps its header and the declarations of its body.
 */
class PsiJavaDeclarationsProvider<Path>(private val syntaxNodeProvider: SyntaxNodeProvider<Path>) : KotlinDeclarationsProvider<Path> {
    override suspend fun publicDeclarations(path: Path): String = declarations(syntaxNodeProvider.parse(path), "").joinToString("\n")

    /**
     * Only direct children are scanned here; nested members are reached through the CLASS branch
     * of declaration.
     */
    private fun declarations(container: SyntaxNode, indent: String): List<String> =
        container.children().filter { it.type in DECLARATIONS && !it.isPrivate() }.map { declaration(it, indent) }.toList()

    private fun declaration(node: SyntaxNode, indent: String): String {
        val body = node.children().firstOrNull { it.type == JavaSyntaxElementType.CODE_BLOCK || it.type == JavaSyntaxTokenType.LBRACE }
        // The header is the node text up to the body's start: a method at offset 100 whose body
        // starts at 130 keeps 30 characters. Without a body, as in a field, the whole node is
        // kept.
        val header = node.text.substring(0, (body?.startOffset ?: node.endOffset) - node.startOffset).trimEnd()
        return when (node.type) {
            JavaSyntaxElementType.CLASS -> (listOf("$indent$header {") + declarations(node, "$indent    ") + "$indent}").joinToString("\n")
            else -> indent + header
        }
    }

    /**
     * The modifier text is split on whitespace, so only a whole `private` word counts; a node with
     * no modifier list is never private.
     */
    private fun SyntaxNode.isPrivate(): Boolean =
        children().firstOrNull { it.type == JavaSyntaxElementType.MODIFIER_LIST }?.text?.split(Regex("\\s+"))?.contains("private") == true

    private companion object {
        val DECLARATIONS = setOf(JavaSyntaxElementType.CLASS, JavaSyntaxElementType.METHOD, JavaSyntaxElementType.FIELD)
    }
}
