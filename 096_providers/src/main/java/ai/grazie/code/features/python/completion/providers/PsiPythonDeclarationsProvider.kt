/*
 * Turns a parsed Python file into an indented outline of its public class and function headers.
 * collectDeclarations walks the top level through declarations, which keeps public nodes and
 * renders each through declaration; declaration recurses only into a class body, so methods appear
 * four spaces deeper while anything inside a function body is left out.
 */
package ai.grazie.code.features.python.completion.providers

import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.python.PyElementTypes

/**
 * Reads the declarations of a Python file from its syntax tree: each class and function whose name does not start
 * with `_` (`__init__` aside), with its header up to the body; a class lists its methods below its header.
 */
class PsiPythonDeclarationsProvider<Path>(
    private val documentProvider: DocumentProvider<Path, *>,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PythonDeclarationsProvider<Path> {
    override suspend fun collectDeclarations(path: Path, options: PythonDeclarationsProvider.DeclarationOptions): String =
        declarations(syntaxNodeProvider.parse(path), "").joinToString("\n")

    private fun declarations(container: SyntaxNode, indent: String): List<String> =
        container.children().flatMap { child ->
            when {
                // A declaration that fails isPublic is dropped together with everything nested in
                // it.
                child.type == PyElementTypes.CLASS_DECLARATION || child.type == PyElementTypes.FUNCTION_DECLARATION ->
                    if (child.isPublic()) sequenceOf(declaration(child, indent)) else emptySequence()
                // Statement lists are walked at the same indent, so the declarations they hold are
                // listed as if they stood directly in the container.
                child.type == PyElementTypes.STATEMENT_LIST -> declarations(child, indent).asSequence()
                else -> emptySequence()
            }
        }.toList()

    private fun declaration(node: SyntaxNode, indent: String): String {
        val body = node.children().firstOrNull { it.type == PyElementTypes.STATEMENT_LIST }
        // The header is the node text up to where the body starts, e.g. "def f(x):\n    return x"
        // gives "def f(x):"; with no body the whole text is kept.
        val header = node.text.substring(0, (body?.startOffset ?: node.endOffset) - node.startOffset).trimEnd()
        val members = if (node.type == PyElementTypes.CLASS_DECLARATION && body != null) declarations(body, "$indent    ") else emptyList()
        return (listOf(indent + header) + members).joinToString("\n")
    }

    private fun SyntaxNode.isPublic(): Boolean {
        // Takes the first def or class name found anywhere in the text, so a decorator before the
        // keyword is skipped; text without a match counts as not public.
        val name = Regex("""(?:def|class)\s+(\w+)""").find(text)?.groupValues?.get(1) ?: return false
        return !name.startsWith("_") || name == "__init__"
    }
}
