/*
 * Names the Swift syntax element types an implementation must supply, grouped by its own comments
 * into declarations, blocks, comments, attributes and directives, and delimiters, each typed as
 * EmbSyntaxElementType over one shared BaseElementType.
 */
package ai.grazie.code.indexing.ce.model.parsers

/**
 * Because BaseElementType is a type parameter, the interface fixes which element kinds must exist
 * without tying them to any concrete element type.
 */
interface EmbSwiftElementTypeProvider<BaseElementType> {

  // Declarations
  val CLASS_DECLARATION: EmbSyntaxElementType<BaseElementType>
  val STRUCT_DECLARATION: EmbSyntaxElementType<BaseElementType>
  val ENUM_DECLARATION: EmbSyntaxElementType<BaseElementType>
  val PROTOCOL_DECLARATION: EmbSyntaxElementType<BaseElementType>
  val EXTENSION_DECLARATION: EmbSyntaxElementType<BaseElementType>
  val ACTOR_DECLARATION: EmbSyntaxElementType<BaseElementType>
  val FUNCTION_DECLARATION: EmbSyntaxElementType<BaseElementType>
  val INITIALIZER_DECLARATION: EmbSyntaxElementType<BaseElementType>
  val DEINITIALIZER_DECLARATION: EmbSyntaxElementType<BaseElementType>
  val SUBSCRIPT_DECLARATION: EmbSyntaxElementType<BaseElementType>
  val VARIABLE_DECLARATION: EmbSyntaxElementType<BaseElementType>

  // Blocks
  val CODE_BLOCK: EmbSyntaxElementType<BaseElementType>
  val LAZY_CODE_BLOCK: EmbSyntaxElementType<BaseElementType>
  val IMPLICIT_GETTER: EmbSyntaxElementType<BaseElementType>
  val ACCESSOR_BLOCK: EmbSyntaxElementType<BaseElementType>

  // Comments
  val EOL_COMMENT: EmbSyntaxElementType<BaseElementType>
  val BLOCK_COMMENT: EmbSyntaxElementType<BaseElementType>

  // Attributes and directives
  val ATTRIBUTES: EmbSyntaxElementType<BaseElementType>
  val END_IF_DIRECTIVE: EmbSyntaxElementType<BaseElementType>

  // Misc elements
  val LBRACE: EmbSyntaxElementType<BaseElementType>
  val RBRACE: EmbSyntaxElementType<BaseElementType>
  val SEMICOLON: EmbSyntaxElementType<BaseElementType>

  /**
   * Kept outside the groups above and typed as a set, so any number of element types, including
   * none, can be named as whitespace.
   */
  val WHITESPACES: Set<EmbSyntaxElementType<BaseElementType>>
}
