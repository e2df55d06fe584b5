package ai.grazie.code.ml.fuzzy.resolve.utils

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr

import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.org.jetbrains.kotlin.kmp.parser.KtNodeTypes

import kotlinx.serialization.Serializable

/**
 * A function call: the file it is in ([filePath], relative to the workspace), the offset of the called name,
 * its arguments, the imports of the file, the object it is called on and the class that encloses it.
 */
@Serializable
data class UsageInfo(
    val filePath: String,
    val offset: Int,
    val line: Int,
    val column: Int,
    val language: String,
    val name: String,
    val arguments: List<ArgumentInfo>,
    val imports: List<ImportInfo>,
    val objectIdentifier: String,
    val parentClassIdentifier: String?,
) {
    val position: DocumentProvider.Position get() = DocumentProvider.Position(line, column)

    val functionName: String get() = name

    val argsExpressions: List<ArgumentInfo> get() = arguments

    val filePathTokens: List<String> get() = filePath.replace("""[\\/]""".toRegex(), "/").split("/")

    companion object {
        /**
         * The call whose called name is at [offset] in [text], or null when the language has no parser here or
         * no call is there.
         */
        fun build(filePath: String, offset: Int, text: String, language: Language, ast: SyntaxNode? = getAst(text, language)): UsageInfo? {
            if (ast == null) return null
            val call = getCallUnderCaret(ast, language, offset) ?: return null
            val identifier = getIdentifierAtOffset(ast, language, offset) ?: return null
            val argumentList = call.findFirstChild {
                it.type == KtNodeTypes.VALUE_ARGUMENT_LIST || it.type == PyElementTypes.ARGUMENT_LIST ||
                    it.type == JSElementTypes.ARGUMENT_LIST || it.type.toString() == "EXPRESSION_LIST"
            }
            val arguments = argumentList?.let { ArgumentInfo.build(it, language) }.orEmpty()
            val position = Documents.toPosition(offset, text)
            return UsageInfo(
                filePath,
                offset,
                position.line,
                position.column,
                language.name,
                identifier.getTextAsStr(),
                arguments,
                ImportInfo.build(ast, language),
                getObjectIdentifier(call, language),
                call.ancestors().map(::getClassIdentifier).firstOrNull { it.isNotEmpty() },
            )
        }

    }
}
