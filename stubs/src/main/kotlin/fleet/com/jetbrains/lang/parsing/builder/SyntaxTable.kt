// Stands in for the IDE platform's parsers: the per-language table that drives the one generic
// stand-in parser (StandInLexer + StandInTreeBuilder). A table names the token types of a language's
// words and symbols, and the node types that its keywords start.
package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType

/** A node started by a keyword: a declaration, an import or a compound statement. */
class Construct(
    val type: IElementType,
    /** Node of the body in braces or of the indented body; null keeps the braces inline. */
    val body: IElementType? = null,
    /** Node of the first parenthesised group after the keyword. */
    val params: IElementType? = null,
    /** Node around [params] (a primary constructor). */
    val paramsWrapper: IElementType? = null,
    /** The first identifier after the keyword is the declared name. */
    val named: Boolean = true,
    /** Node around the declared name. */
    val nameWrapper: IElementType? = null,
    /** Node around the declared name and all that follows it. */
    val spec: IElementType? = null,
    /** Node around each statement of the body (fields of a struct). */
    val members: IElementType? = null,
    /** Symbol that also separates the statements of the body. */
    val memberSeparator: String? = null,
    /** Type used instead of [type] when a parenthesised group precedes the name (a method receiver). */
    val receiver: IElementType? = null,
    /** Statements of the body are class members (fields rather than local variables). */
    val classLike: Boolean = false,
    /** What follows the keyword is an expression (a qualified name of an import). */
    val expression: Boolean = false,
)

/** Element types named after their text, for keywords and symbols that callers do not name. */
fun typesOf(vararg texts: String): Map<String, IElementType> = texts.associateWith { IElementType(it) }

/** The symbols most languages share. */
val COMMON_SYMBOLS = typesOf(
    "{", "}", "(", ")", "[", "]", ";", ",", ".", ":", "=", "==", "!=", "<", ">", "<=", ">=", "+", "-", "*", "/",
    "%", "!", "&&", "||", "&", "|", "^", "?", "+=", "-=", "*=", "/=", "->", "=>", "::", "++", "--", "@", "#", "~",
    "**", "...", "?.", "?:", ":=", "<<", ">>", "===", "!==",
)

class SyntaxTable(
    val file: IElementType,
    val identifier: IElementType,
    /** Keyword token types by keyword text. */
    val keywords: Map<String, IElementType>,
    /** Symbol token types by symbol text (brackets included). */
    val symbols: Map<String, IElementType>,
    val string: IElementType,
    val number: IElementType,
    val lineComment: IElementType,
    val lineCommentStart: String = "//",
    /** Line comments of [lineCommentStart] plus its last character (`///`). */
    val lineDocComment: IElementType? = null,
    val blockComment: IElementType? = null,
    /** `/** ... */` comments. */
    val docComment: IElementType? = null,
    val whiteSpace: IElementType = TokenType.WHITE_SPACE,
    /** Whitespace holding a line break. */
    val lineBreak: IElementType = whiteSpace,
    /** Any other character. */
    val other: IElementType,
    /** Single quotes delimit one character only. */
    val charLiterals: Boolean = false,
    /** A line starting with `#` is one token of this type (C preprocessor). */
    val preprocessor: IElementType? = null,
    /** The first line when it starts with `#!`. */
    val shebang: IElementType? = null,
    /** Statements started by a keyword, by keyword text. */
    val constructs: Map<String, Construct> = emptyMap(),
    /** Constructs started by a keyword inside an expression, by keyword text. */
    val expressionConstructs: Map<String, Construct> = emptyMap(),
    /** Keyword pairs that nest like brackets (`if` ... `fi`), with the node they form. */
    val keywordBlocks: Map<String, Pair<String, IElementType>> = emptyMap(),
    /** `Type name(...)` declarations, recognised without a keyword. */
    val function: Construct? = null,
    /** Such a declaration inside a class body. */
    val method: Construct? = null,
    /** Such a declaration whose name follows modifiers only, inside a class body. */
    val constructor: Construct? = null,
    /** Such a declaration whose name follows `~`. */
    val destructor: Construct? = constructor,
    /** `Type name { ... }` inside a class body. */
    val property: Construct? = null,
    /** `Type name = ...;` inside a class body and inside code. */
    val field: Construct? = null,
    val localVariable: Construct? = field,
    /** Function declarations need a type before the name (outside class bodies). */
    val typeBeforeName: Boolean = false,
    val modifierList: IElementType? = null,
    /** `@Name(...)` (or `#[...]`) before a declaration. */
    val annotation: IElementType? = null,
    val annotationStart: String = "@",
    /** An annotation whose start is followed by `!` (`#![...]`). */
    val innerAnnotation: IElementType? = annotation,
    /** Braces holding statements in code. */
    val block: IElementType? = null,
    /** Wrapper of each statement that is no construct. */
    val statement: IElementType? = null,
    /** Statement wrapper for a compound statement that no construct names (`if x:`). */
    val compound: IElementType = IElementType("COMPOUND_STATEMENT"),
    val reference: IElementType? = null,
    /** Identifiers in declaration headers other than the name. */
    val typeReference: IElementType? = reference,
    /** `a.b` as one node holding both sides (otherwise `a.b` is a reference holding a reference). */
    val dotQualified: IElementType? = null,
    val call: IElementType? = null,
    val arguments: IElementType? = null,
    val argument: IElementType? = null,
    val parameter: IElementType? = null,
    /** Node around a parameter's name. */
    val parameterName: IElementType? = null,
    val literal: IElementType? = null,
    /** A string that opens an indented body. */
    val docString: IElementType? = null,
    /** Braces inside an expression. */
    val lambda: IElementType? = null,
    /** `(params) => body` and `param => body`, with the node of the parameters. */
    val arrowFunction: IElementType? = null,
    val arrowParameters: IElementType? = null,
    val assignmentStatement: IElementType? = null,
    val assignmentExpression: IElementType? = null,
    val assignmentTarget: IElementType? = null,
    /** Consecutive top-level children of these types are grouped into [importList]. */
    val importTypes: Set<IElementType> = emptySet(),
    val importList: IElementType? = null,
    /** Python: a `:` closing a line opens a body indented below it. */
    val indentBlocks: Boolean = false,
    /** Node kept around a parse error. */
    val error: IElementType = TokenType.ERROR_ELEMENT,
) {
    internal val maxSymbolLength = symbols.keys.maxOfOrNull { it.length } ?: 1
    internal val keywordBlockEnds: Map<String, String> = keywordBlocks.mapValues { it.value.first }
}
