/*
 * Fills in the Java parts of the shared caching symbol collector. Package, import-list and
 * code-block nodes are rejected, as are private declarations. Class, method and field nodes that
 * pass yield their first IDENTIFIER child's text and offset.
 */
package ai.grazie.code.ml.fuzzy.resolve.dataset.utils

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.Parser
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.ml.fuzzy.resolve.utils.getAst
import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.CancellationProvider
import com.intellij.platform.syntax.syntaxElementTypeSetOf
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import java.nio.file.Path

class CachingJavaSymbolCollector(fileToAstCache: Map<Path, SyntaxNode>) : CachingCommonSymbolCollector(fileToAstCache) {

    override val language: Language = Language.java

    override val parser = Parser { text, cancellation -> parseJava(text, cancellation) }

    override fun isIdentifier(node: SyntaxNode): Boolean = node.type == JavaSyntaxTokenType.IDENTIFIER

    override fun matches(node: SyntaxNode): Boolean = node.elementTypeIn(matchedTypes)

    /**
     * A node with no MODIFIER_LIST child gives null through the safe call, and null == null keeps
     * it. For example, `private int x;` is rejected while `int x;` passes. Only a direct
     * PRIVATE_KEYWORD child of the modifier list counts.
     */
    override fun nodeFilter(node: SyntaxNode): Boolean = when {
        node.elementTypeIn(ignoredTypes) -> false
        else -> node
            .findFirstChild(JavaSyntaxElementType.MODIFIER_LIST)
            ?.findFirstChild(JavaSyntaxTokenType.PRIVATE_KEYWORD) == null
    }

    companion object {
        private val matchedTypes = syntaxElementTypeSetOf(
            JavaSyntaxElementType.CLASS,
            JavaSyntaxElementType.METHOD,
            JavaSyntaxElementType.FIELD
        )

        /**
         * In these types we don't search symbols
         */
        private val ignoredTypes = syntaxElementTypeSetOf(
            JavaSyntaxElementType.PACKAGE_STATEMENT,
            JavaSyntaxElementType.IMPORT_LIST,
            JavaSyntaxElementType.CODE_BLOCK
        )
    }
}

/** A Java tree as the fuzzy-resolve utilities parse it, so that cached trees have the same shape. */
internal fun parseJava(text: CharSequence, cancellation: CancellationProvider?): SyntaxNode {
    // Cancellation is checked once, before parsing, and a null provider skips the check.
    cancellation?.checkCancelled()
    // A null tree from getAst becomes an IllegalStateException rather than an empty result.
    return getAst(text.toString(), Language.java) ?: error("No Java parser")
}
