package ai.grazie.code.ml.fuzzy.resolve.dataset.llm

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr

import com.intellij.java.syntax.element.JavaSyntaxElementType

import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.org.jetbrains.kotlin.kmp.parser.KtNodeTypes

/**
 * Returns each import's source text in file order. Only direct children of the root are scanned,
 * and other languages give an empty list.
 */
private fun collectImports(ast: SyntaxNode, language: Language): List<String> = when {
    // Java and Kotlin keep imports inside an import list node, so the statements are one level
    // deeper.
    language == Language.java ->
        ast.children().filter { it.type == JavaSyntaxElementType.IMPORT_LIST }
            .flatMap { it.children().filter {
                    subChild -> subChild.type == JavaSyntaxElementType.IMPORT_STATEMENT
            }
        }

    language == Language.kotlin ->
        ast.children().filter { it.type == KtNodeTypes.IMPORT_LIST }
            .flatMap { it.children().filter {
                    subChild -> subChild.type == KtNodeTypes.IMPORT_DIRECTIVE
            }
        }

    // Imports nested in functions or blocks are not collected.
    language == Language.python ->
        ast.children().filter { it.type == PyElementTypes.IMPORT_STATEMENT || it.type == PyElementTypes.FROM_IMPORT_STATEMENT }

    language == Language.javaScript || language == Language.typeScript ->
        ast.children().filter { it.type == JSElementTypes.IMPORT_DECLARATION }

    else -> emptySequence()
}.map{ it.getTextAsStr() }.toList()
