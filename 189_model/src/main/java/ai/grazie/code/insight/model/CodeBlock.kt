package ai.grazie.code.insight.model

/** A piece of a file's text and the offset where it starts. */
data class CodeElement(val text: String, val offset: Int)

enum class CodeBlockType {
    CLASS,
    FUNCTION,
}

/**
 * A class or function of a file: its name, its header ([signature]), the text between header and body
 * ([delimiter]), its body and its documentation comment.
 */
data class CodeBlock(
    val codeBlockType: CodeBlockType,
    val identifier: CodeElement?,
    val signature: CodeElement,
    val delimiter: String?,
    val body: CodeElement?,
    val documentation: CodeElement?,
)

/** A code block with the code blocks declared in it. */
data class CodeBlockTree(val block: CodeBlock, val children: List<CodeBlockTree>)

/** Which kinds of code blocks to collect. */
data class BlockTypeOptions(val types: Set<CodeBlockType> = CodeBlockType.entries.toSet())
