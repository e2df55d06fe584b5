/*
 * Maps the Python lexer and parser element types that the embedding code needs onto the
 * EmbPythonElementTypeProvider contract, wrapping each one in an EmbSyntaxElementTypeAdapter.
 * Every property is built once, when the singleton object is first initialized, and is only read
 * afterwards. Callers such as the Python declaration extractor compare node types against these
 * wrapped values rather than the raw PyElementTypes and PyTokenTypes.
 */
package ai.grazie.code.indexing.lang.python.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbPythonElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter

import com.intellij.platform.syntax.SyntaxElementType

import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.com.jetbrains.python.syntax.element.PyTokenTypes

object PythonElementTypeAdapter : EmbPythonElementTypeProvider<SyntaxElementType> {

    /**
     * Every property below is built through this helper, so all of them share the same wrapper
     * type.
     */
    private fun createAdapter(type: SyntaxElementType): EmbSyntaxElementType<SyntaxElementType> =
        EmbSyntaxElementTypeAdapter(type)

    override val FUNCTION_DECLARATION: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(PyElementTypes.FUNCTION_DECLARATION)

    override val CLASS_DECLARATION: EmbSyntaxElementType<SyntaxElementType> = createAdapter(PyElementTypes.CLASS_DECLARATION)
    override val STRING_LITERAL_EXPRESSION: EmbSyntaxElementType<SyntaxElementType> = createAdapter(PyElementTypes.STRING_LITERAL_EXPRESSION)
    override val EXPRESSION_STATEMENT: EmbSyntaxElementType<SyntaxElementType> = createAdapter(PyElementTypes.EXPRESSION_STATEMENT)

    override val STATEMENT_LIST: EmbSyntaxElementType<SyntaxElementType> = createAdapter(PyElementTypes.STATEMENT_LIST)

    override val DECORATOR_LIST: EmbSyntaxElementType<SyntaxElementType> = createAdapter(PyElementTypes.DECORATOR_LIST)

    /**
     * Holds the def and class keyword tokens together as a set, so a caller can test for either
     * keyword with one membership check.
     */
    override val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<SyntaxElementType>> = setOf(
        createAdapter(PyTokenTypes.DEF_KEYWORD),
        createAdapter(PyTokenTypes.CLASS_KEYWORD)
    )

    override val END_OF_LINE_COMMENT: EmbSyntaxElementType<SyntaxElementType> = createAdapter(PyTokenTypes.END_OF_LINE_COMMENT)

    override val COLON: EmbSyntaxElementType<SyntaxElementType> = createAdapter(PyTokenTypes.COLON)

    override val LINE_BREAK: EmbSyntaxElementType<SyntaxElementType> = createAdapter(PyTokenTypes.LINE_BREAK)

    /**
     * Converts each token type in PyTokenTypes.WHITESPACE into its own adapter and collects the
     * results into a set for membership checks.
     */
    override val WHITESPACE: Set<EmbSyntaxElementType<SyntaxElementType>> = PyTokenTypes.WHITESPACE.map {
        createAdapter(it)
    }.toSet()

    override val ASYNC_KEYWORD: EmbSyntaxElementType<SyntaxElementType> = createAdapter(PyTokenTypes.ASYNC_KEYWORD)

    override val RPAR: EmbSyntaxElementType<SyntaxElementType> = createAdapter(PyTokenTypes.RPAR)
}
