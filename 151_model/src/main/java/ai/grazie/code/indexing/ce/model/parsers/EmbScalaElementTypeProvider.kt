/*
 * Names the Scala syntax element types an implementation must supply, from definitions and bodies
 * to comments, delimiters and whitespace, each typed as EmbSyntaxElementType over one shared
 * BaseElementType so that a single implementation binds them all to one element type system.
 */
package ai.grazie.code.indexing.ce.model.parsers

/**
 * BaseElementType is left open, so the contract can be implemented over any element type
 * hierarchy, but every property in one implementation must use that same type argument.
 */
interface EmbScalaElementTypeProvider<BaseElementType> {
  val CLASS_DEFINITION: EmbSyntaxElementType<BaseElementType>
  val OBJECT_DEFINITION: EmbSyntaxElementType<BaseElementType>
  val TRAIT_DEFINITION: EmbSyntaxElementType<BaseElementType>
  val ENUM_DEFINITION: EmbSyntaxElementType<BaseElementType>
  val GIVEN_DEFINITION: EmbSyntaxElementType<BaseElementType>
  val EXTENSION: EmbSyntaxElementType<BaseElementType>
  val FUNCTION_DEFINITION: EmbSyntaxElementType<BaseElementType>
  val GIVEN_ALIAS_DEFINITION: EmbSyntaxElementType<BaseElementType>
  val VALUE_DEFINITION: EmbSyntaxElementType<BaseElementType>
  val VARIABLE_DEFINITION: EmbSyntaxElementType<BaseElementType>
  /**
   * Definition kinds and the extends, body, block and delimiter kinds are separate properties, so
   * an implementation supplies each kind on its own rather than through a shared value.
   */
  val EXTENDS_BLOCK: EmbSyntaxElementType<BaseElementType>
  val TEMPLATE_BODY: EmbSyntaxElementType<BaseElementType>
  val EXTENSION_BODY: EmbSyntaxElementType<BaseElementType>
  val BLOCK: EmbSyntaxElementType<BaseElementType>
  val BLOCK_EXPRESSION: EmbSyntaxElementType<BaseElementType>
  val ASSIGN: EmbSyntaxElementType<BaseElementType>
  val DOC_COMMENT: EmbSyntaxElementType<BaseElementType>
  val LINE_COMMENT: EmbSyntaxElementType<BaseElementType>
  val BLOCK_COMMENT: EmbSyntaxElementType<BaseElementType>
  val ANNOTATIONS: EmbSyntaxElementType<BaseElementType>
  val END_MARKER: EmbSyntaxElementType<BaseElementType>
  val LBRACE: EmbSyntaxElementType<BaseElementType>
  val RBRACE: EmbSyntaxElementType<BaseElementType>
  val SEMICOLON: EmbSyntaxElementType<BaseElementType>
  /**
   * Unlike the single-valued properties, whitespace is a set, so several element types can all
   * count as whitespace; an empty set names none.
   */
  val WHITESPACES: Set<EmbSyntaxElementType<BaseElementType>>
}
