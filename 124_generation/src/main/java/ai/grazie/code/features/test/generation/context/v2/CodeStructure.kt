package ai.grazie.code.features.test.generation.context.v2

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.CodeBlockTree
import ai.grazie.code.insight.model.ImportedQualifiedName

/** Code structure: package, imports, code block trees and language. */
data class CodeStructure(
    val packageString: String?,
    val imports: List<ImportedQualifiedName>,
    val codeBlockTrees: List<CodeBlockTree>,
    val language: Language
)
