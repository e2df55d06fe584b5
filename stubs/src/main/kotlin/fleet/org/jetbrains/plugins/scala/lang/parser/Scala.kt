// Stands in for the IDE platform's Scala parser: the node types callers test for (read through
// functions, as the Scala originals are), the syntax table of the generic stand-in parser and the
// parser.
package fleet.org.jetbrains.plugins.scala.lang.parser

import fleet.com.intellij.lang.ParserDefinition
import fleet.com.intellij.psi.DefaultPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.COMMON_SYMBOLS
import fleet.com.jetbrains.lang.parsing.builder.Construct
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable
import fleet.com.jetbrains.lang.parsing.builder.typesOf
import fleet.org.jetbrains.plugins.scala.lang.lexer.ScalaTokenTypes
import fleet.org.jetbrains.plugins.scala.lang.scaladoc.parser.ScalaDocElementTypes

object ScalaElementType {
    private val annotations = IElementType("annotations")
    private val block = IElementType("block")
    private val classDefinition = IElementType("class definition")
    private val endStatement = IElementType("end statement")
    private val extendsBlock = IElementType("extends block")
    private val extension = IElementType("extension")
    private val extensionBody = IElementType("extension body")
    private val enumDefinition = IElementType("enum definition")
    private val functionDeclaration = IElementType("function declaration")
    private val functionDefinition = IElementType("function definition")
    private val givenAliasDefinition = IElementType("given alias definition")
    private val givenDefinition = IElementType("given definition")
    private val objectDefinition = IElementType("object definition")
    private val patternDefinition = IElementType("pattern definition")
    private val templateBody = IElementType("template body")
    private val typeDefinition = IElementType("type definition")
    private val traitDefinition = IElementType("trait definition")
    private val variableDefinition = IElementType("variable definition")

    fun ANNOTATIONS() = annotations
    fun BLOCK() = block
    fun ClassDefinition() = classDefinition
    fun END_STMT() = endStatement
    fun EXTENDS_BLOCK() = extendsBlock
    fun EXTENSION() = extension
    fun EXTENSION_BODY() = extensionBody
    fun EnumDefinition() = enumDefinition
    fun FUNCTION_DECLARATION() = functionDeclaration
    fun FUNCTION_DEFINITION() = functionDefinition
    fun GIVEN_ALIAS_DEFINITION() = givenAliasDefinition
    fun GivenDefinition() = givenDefinition
    fun ObjectDefinition() = objectDefinition
    fun PATTERN_DEFINITION() = patternDefinition
    fun TEMPLATE_BODY() = templateBody
    fun TYPE_DEFINITION() = typeDefinition
    fun TraitDefinition() = traitDefinition
    fun VARIABLE_DEFINITION() = variableDefinition
}

object ScCodeBlockElementType {
    object `BlockExpression$` {
        @JvmField val `MODULE$` = IElementType("block expression")
    }
}

private val scalaTable: SyntaxTable = ScalaElementType.run {
    val parameters = IElementType("parameter clauses")
    val type = { t: IElementType -> Construct(t, TEMPLATE_BODY(), parameters, classLike = true) }
    SyntaxTable(
        file = IElementType("scala.FILE"),
        identifier = ScalaTokenTypes.tIDENTIFIER,
        keywords = typesOf(
            "package", "import", "class", "object", "trait", "enum", "given", "extension", "def", "val", "var", "type",
            "case", "extends", "with", "new", "return", "if", "then", "else", "match", "for", "while", "do", "yield",
            "private", "protected", "override", "abstract", "final", "sealed", "implicit", "lazy", "this", "super",
            "null", "true", "false", "end",
        ),
        symbols = COMMON_SYMBOLS + mapOf(
            "=" to ScalaTokenTypes.tASSIGN, "{" to ScalaTokenTypes.tLBRACE, "}" to ScalaTokenTypes.tRBRACE,
            ";" to ScalaTokenTypes.tSEMICOLON,
        ),
        string = IElementType("string content"),
        number = IElementType("integer"),
        lineComment = ScalaTokenTypes.tLINE_COMMENT,
        blockComment = ScalaTokenTypes.tBLOCK_COMMENT,
        docComment = ScalaDocElementTypes.SCALA_DOC_COMMENT,
        whiteSpace = ScalaTokenTypes.tWHITE_SPACE_IN_LINE,
        other = IElementType("BAD_CHARACTER"),
        charLiterals = true,
        constructs = mapOf(
            "package" to Construct(IElementType("package"), named = false, expression = true),
            "import" to Construct(IElementType("import statement"), named = false, expression = true),
            "class" to type(ClassDefinition()),
            "object" to type(ObjectDefinition()),
            "trait" to type(TraitDefinition()),
            "enum" to type(EnumDefinition()),
            "given" to type(GivenDefinition()),
            "extension" to Construct(EXTENSION(), EXTENSION_BODY(), parameters, named = false, classLike = true),
            "def" to Construct(FUNCTION_DEFINITION(), ScCodeBlockElementType.`BlockExpression$`.`MODULE$`, parameters),
            "val" to Construct(PATTERN_DEFINITION()),
            "var" to Construct(VARIABLE_DEFINITION()),
            "type" to Construct(TYPE_DEFINITION()),
        ),
        modifierList = IElementType("modifiers"),
        annotation = ANNOTATIONS(),
        block = BLOCK(),
        reference = IElementType("reference expression"),
        typeReference = IElementType("simple type"),
        call = IElementType("method call"),
        arguments = IElementType("arguments of function"),
        parameter = IElementType("parameter"),
        lambda = ScCodeBlockElementType.`BlockExpression$`.`MODULE$`,
    )
}

class Scala3PsiParser : DefaultPsiParser(ParserDefinition(scalaTable))
