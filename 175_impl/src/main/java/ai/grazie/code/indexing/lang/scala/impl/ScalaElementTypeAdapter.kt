package ai.grazie.code.indexing.lang.scala.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbScalaElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter
import fleet.com.intellij.psi.tree.IElementType
import fleet.org.jetbrains.plugins.scala.lang.lexer.ScalaTokenTypes
import fleet.org.jetbrains.plugins.scala.lang.parser.ScCodeBlockElementType
import fleet.org.jetbrains.plugins.scala.lang.parser.ScalaElementType
import fleet.org.jetbrains.plugins.scala.lang.scaladoc.parser.ScalaDocElementTypes

object ScalaElementTypeAdapter : EmbScalaElementTypeProvider<IElementType> {
    override val CLASS_DEFINITION = createAdapter(ScalaElementType.ClassDefinition())
    override val OBJECT_DEFINITION = createAdapter(ScalaElementType.ObjectDefinition())
    override val TRAIT_DEFINITION = createAdapter(ScalaElementType.TraitDefinition())
    override val ENUM_DEFINITION = createAdapter(ScalaElementType.EnumDefinition())
    override val GIVEN_DEFINITION = createAdapter(ScalaElementType.GivenDefinition())
    override val EXTENSION = createAdapter(ScalaElementType.EXTENSION())
    override val FUNCTION_DEFINITION = createAdapter(ScalaElementType.FUNCTION_DEFINITION())
    override val GIVEN_ALIAS_DEFINITION = createAdapter(ScalaElementType.GIVEN_ALIAS_DEFINITION())
    override val VALUE_DEFINITION = createAdapter(ScalaElementType.PATTERN_DEFINITION())
    override val VARIABLE_DEFINITION = createAdapter(ScalaElementType.VARIABLE_DEFINITION())

    override val EXTENDS_BLOCK = createAdapter(ScalaElementType.EXTENDS_BLOCK())
    override val TEMPLATE_BODY = createAdapter(ScalaElementType.TEMPLATE_BODY())
    override val EXTENSION_BODY = createAdapter(ScalaElementType.EXTENSION_BODY())
    override val BLOCK = createAdapter(ScalaElementType.BLOCK())
    // Scala object, reached through its singleton field
    override val BLOCK_EXPRESSION = createAdapter(ScCodeBlockElementType.`BlockExpression$`.`MODULE$`)
    override val ASSIGN = createAdapter(ScalaTokenTypes.tASSIGN)

    override val DOC_COMMENT = createAdapter(ScalaDocElementTypes.SCALA_DOC_COMMENT)
    override val LINE_COMMENT = createAdapter(ScalaTokenTypes.tLINE_COMMENT)
    override val BLOCK_COMMENT = createAdapter(ScalaTokenTypes.tBLOCK_COMMENT)
    override val ANNOTATIONS = createAdapter(ScalaElementType.ANNOTATIONS())
    override val END_MARKER = createAdapter(ScalaElementType.END_STMT())

    override val LBRACE = createAdapter(ScalaTokenTypes.tLBRACE)
    override val RBRACE = createAdapter(ScalaTokenTypes.tRBRACE)
    override val SEMICOLON = createAdapter(ScalaTokenTypes.tSEMICOLON)

    override val WHITESPACES = ScalaTokenTypes.WHITES_SPACES_TOKEN_SET.types.map(::createAdapter).toSet()

    private fun createAdapter(type: IElementType): EmbSyntaxElementType<IElementType> {
        return EmbSyntaxElementTypeAdapter(type)
    }
}
