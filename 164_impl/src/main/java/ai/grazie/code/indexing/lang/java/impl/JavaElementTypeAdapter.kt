/*
 * Presents the Java syntax element and token types that the embedding indexer needs through the
 * language-neutral EmbSyntaxElementType interface. Each platform type is wrapped once in an
 * EmbSyntaxElementTypeAdapter when the object is initialized. Because it is a singleton, every
 * consumer gets the same wrapped values, including the declaration extractor built in
 * JavaIndexableChunksProviderFactory.
 */
package ai.grazie.code.indexing.lang.java.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbJavaElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter
import com.intellij.java.syntax.element.JavaDocSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.SyntaxElementType

object JavaElementTypeAdapter : EmbJavaElementTypeProvider<SyntaxElementType> {
    /**
     * Each call builds a new wrapper around its receiver, so every property below holds its own
     * adapter, created once during object initialization.
     */
    private fun SyntaxElementType.createAdapter(): EmbSyntaxElementType<SyntaxElementType> =
        EmbSyntaxElementTypeAdapter(this)

    override val METHOD = JavaSyntaxElementType.METHOD.createAdapter()
    override val CLASS = JavaSyntaxElementType.CLASS.createAdapter()
    override val ANNOTATION_METHOD = JavaSyntaxElementType.ANNOTATION_METHOD.createAdapter()

    /**
     * The anchor set mixes a keyword token with a composite element type, and it wraps
     * MODIFIER_LIST separately from the MODIFIER_LIST property further down.
     */
    override val ANCHOR_KEYWORDS = setOf(JavaSyntaxTokenType.CLASS_KEYWORD.createAdapter(), JavaSyntaxElementType.MODIFIER_LIST.createAdapter())
    override val BLOCK_STATEMENT = JavaSyntaxElementType.BLOCK_STATEMENT.createAdapter()
    override val CODE_BLOCK = JavaSyntaxElementType.CODE_BLOCK.createAdapter()

    override val PACKAGE_STATEMENT = JavaSyntaxElementType.PACKAGE_STATEMENT.createAdapter()

    override val LBRACE = JavaSyntaxTokenType.LBRACE.createAdapter()

    override val DOC_COMMENT = JavaDocSyntaxElementType.DOC_COMMENT.createAdapter()
    override val END_OF_LINE_COMMENT = JavaSyntaxTokenType.END_OF_LINE_COMMENT.createAdapter()
    /**
     * The provider's block comment slot is filled by Java's C-style comment token.
     */
    override val BLOCK_COMMENT = JavaSyntaxTokenType.C_STYLE_COMMENT.createAdapter()

    override val RBRACE = JavaSyntaxTokenType.RBRACE.createAdapter()
    override val RPAR = JavaSyntaxTokenType.RPARENTH.createAdapter()

    override val SEMICOLON = JavaSyntaxTokenType.SEMICOLON.createAdapter()
    override val MODIFIER_LIST = JavaSyntaxElementType.MODIFIER_LIST.createAdapter()
}
