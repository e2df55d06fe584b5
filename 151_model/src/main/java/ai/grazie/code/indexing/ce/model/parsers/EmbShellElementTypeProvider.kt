/*
 * Names the shell syntax element types an implementation must supply, covering function
 * definitions, compound commands and their clauses, comments, redirections, the shebang and the
 * tokens that close or separate commands, each typed as EmbSyntaxElementType over one shared
 * BaseElementType so that a single implementation binds them all together.
 */
package ai.grazie.code.indexing.ce.model.parsers

/**
 * Every property shares the BaseElementType argument, so one implementation cannot mix element
 * types from different hierarchies.
 */
interface EmbShellElementTypeProvider<BaseElementType> {
  val FUNCTION_DEFINITION: EmbSyntaxElementType<BaseElementType>
  val COMMANDS_LIST: EmbSyntaxElementType<BaseElementType>
  val BLOCK: EmbSyntaxElementType<BaseElementType>
  val PARENTHESES_BLOCK: EmbSyntaxElementType<BaseElementType>
  val IF_COMMAND: EmbSyntaxElementType<BaseElementType>
  val ELIF_CLAUSE: EmbSyntaxElementType<BaseElementType>
  val ELSE_CLAUSE: EmbSyntaxElementType<BaseElementType>
  val FOR_COMMAND: EmbSyntaxElementType<BaseElementType>
  val WHILE_COMMAND: EmbSyntaxElementType<BaseElementType>
  val UNTIL_COMMAND: EmbSyntaxElementType<BaseElementType>
  val SELECT_COMMAND: EmbSyntaxElementType<BaseElementType>
  val CASE_COMMAND: EmbSyntaxElementType<BaseElementType>
  val CASE_CLAUSE: EmbSyntaxElementType<BaseElementType>
  val SIMPLE_COMMAND: EmbSyntaxElementType<BaseElementType>
  val THEN_CLAUSE: EmbSyntaxElementType<BaseElementType>
  val DO_BLOCK: EmbSyntaxElementType<BaseElementType>
  val COMPOUND_LIST: EmbSyntaxElementType<BaseElementType>
  val COMMENT: EmbSyntaxElementType<BaseElementType>
  val REDIRECTION: EmbSyntaxElementType<BaseElementType>
  val SHEBANG: EmbSyntaxElementType<BaseElementType>
  /**
   * The separator and closing tokens, including the fi, done and esac keywords and the case
   * terminator, are exposed one by one, apart from the command and clause nodes they belong to.
   */
  val SEMICOLON: EmbSyntaxElementType<BaseElementType>
  val LBRACE: EmbSyntaxElementType<BaseElementType>
  val RBRACE: EmbSyntaxElementType<BaseElementType>
  val RPAREN: EmbSyntaxElementType<BaseElementType>
  val AMPERSAND: EmbSyntaxElementType<BaseElementType>
  val FI_KEYWORD: EmbSyntaxElementType<BaseElementType>
  val DONE_KEYWORD: EmbSyntaxElementType<BaseElementType>
  val ESAC_KEYWORD: EmbSyntaxElementType<BaseElementType>
  val CASE_END: EmbSyntaxElementType<BaseElementType>
  /**
   * Whitespace is the only set-valued property, so an implementation can list several element
   * types that count as whitespace, or none.
   */
  val WHITESPACES: Set<EmbSyntaxElementType<BaseElementType>>
}
